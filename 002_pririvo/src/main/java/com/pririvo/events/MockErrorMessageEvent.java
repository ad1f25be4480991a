/*
 * Event carrying a JSON string, which the convenience constructor builds as a two-element array of
 * the mock id and its errors.
 */
package com.pririvo.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Set;
import java.util.UUID;

public record MockErrorMessageEvent(String serializedData) implements Event {
    public MockErrorMessageEvent(UUID mockId, Set<String> errors) throws JsonProcessingException {
        // The errors are joined with no separator, so {"a","b"} yields "ab" or "ba", depending on
        // the set's iteration order.
        this(new ObjectMapper().writeValueAsString(new String[]{mockId.toString(), String.join("", errors)}));
    }
}
