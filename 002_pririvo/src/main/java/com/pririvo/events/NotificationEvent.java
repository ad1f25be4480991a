package com.pririvo.events;

import com.fasterxml.jackson.core.JsonProcessingException;

public record NotificationEvent(String serializedData) implements Event {
    /**
     * serializedData is the prefix letter followed by the raw message, e.g. "Edisk full".
     */
    public NotificationEvent(String message, boolean error) throws JsonProcessingException {
        // A one-letter prefix tells error messages apart from ordinary ones
        this((error ? "E" : "N") + message);
    }
}
