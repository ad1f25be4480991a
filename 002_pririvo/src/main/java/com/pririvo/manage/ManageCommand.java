/*
 * Lists the management commands, each tied to its one-letter wire code. fromCommand maps a letter
 * back, case-sensitively, and returns null for any other letter.
 */
package com.pririvo.manage;

import lombok.Getter;
import lombok.Setter;

@Getter
public enum ManageCommand {
    QUIT_CMD("Q"),
    LOG_CMD("L"),
    LOG_STOP_CMD("l"),
    INCLUDE_MOCKS("I"),
    EXCLUDE_MOCKS("E");

    private final String command;

    ManageCommand(String command) {
        this.command = command;
    }

    public static ManageCommand fromCommand(String command) {
        return switch (command) {
            case "Q" -> QUIT_CMD;
            case "L" -> LOG_CMD;
            case "l" -> LOG_STOP_CMD;
            case "I" -> INCLUDE_MOCKS;
            case "E" -> EXCLUDE_MOCKS;
            default -> null;
        };
    }

    /**
     * Payload lives on the enum constant itself, so each setData replaces the last value for that
     * command.
     */
    @Setter
    private String data;
}
