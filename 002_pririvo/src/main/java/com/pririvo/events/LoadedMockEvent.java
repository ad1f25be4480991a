/*
 * Event whose payload is a JSON string. The list constructor uses Jackson to turn the UUIDs into a
 * JSON array of quoted strings.
 */
package com.pririvo.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;

public record LoadedMockEvent(String serializedData) implements Event {
    public LoadedMockEvent(List<UUID> mockRules) throws JsonProcessingException {
        this(new ObjectMapper().writeValueAsString(mockRules));
    }
}
