/*
 * Holds validation errors; only the shared ACCEPTED instance counts as accepted, so even a new
 * result with no errors does not.
 */
package com.pririvo;

import java.util.Collections;
import java.util.Set;

public record ValidationResult(Set<String> errors) {

    public static ValidationResult ACCEPTED = new ValidationResult(Collections.emptySet());

    public boolean accepted() {
        return this == ACCEPTED;
    }

    public boolean notAccepted() {
        return !accepted();
    }

}
