package com.pririvo.postgresql;

/**
 * Maps a message type letter to a readable name. There is one table for client messages and one
 * for server messages, because one letter means different things in each direction: D is Describe
 * or DataRow, E is Execute or ErrorResponse. An unknown letter gives "".
 */
public class Message {
    // commands received from client
    public static String getMessageF(char cmd) {
        return switch (cmd) {
            case 'Q' -> "Query";
            case 'P' -> "Parse";
            case 'B' -> "Bind";
            case 'D' -> "Describe";
            case 'E' -> "Execute";
            case 'S' -> "Sync";
            case 'X' -> "Terminate";

            default -> "";
        };
    }

    // commands received from postgresql
    public static String getMessageB(char cmd) {
        return switch (cmd) {
            // Every authentication request uses R; the subtype is in the payload, not the letter.
            case 'R' -> "AuthenticationXXX";
            case 'S' -> "ParameterStatus";
            case 'K' -> "BackendKeyData";
            case 'Z' -> "ReadyForQuery";
            case 'T' -> "RowDescription";
            case 'D' -> "DataRow";
            case 'n' -> "NoData";
            case 'C' -> "CommandComplete";
            case '1' -> "ParseComplete";
            case '2' -> "BindComplete";

            case 'N' -> "NoticeResponse";
            case 'E' -> "ErrorResponse";

            default -> "";
        };
    }
}
