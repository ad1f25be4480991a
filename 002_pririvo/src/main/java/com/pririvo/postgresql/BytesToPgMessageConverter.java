/*
 * Wraps a complete protocol message (type byte, 4-byte length, payload) in a PgMessage that keeps
 * the raw bytes. For types Q, E, N and P it also decodes a text body from after the 5-byte header.
 * Any other type leaves the body null.
 */
package com.pririvo.postgresql;

import java.nio.charset.StandardCharsets;

import lombok.NonNull;

public class BytesToPgMessageConverter {
    public static PgMessage convert(char messageType, @NonNull byte[] bytes) {
        PgMessage message = new PgMessage();
        message.setCmd((byte)messageType);
        message.setBytes(bytes);

        String body = switch (messageType) {
            case 'Q' -> parseQMessage(bytes);
            case 'E' -> parseBackEMessage(bytes);
            case 'N' -> parseBackNMessage(bytes);
            case 'P' -> parsePMessage(bytes);

            default -> "";
        };
        // Only a non-empty body is set, so message types with no parser keep a null body.
        if (!body.isEmpty()) {
            message.setBody(body);
        }

        return message;
    }

    /**
     * Simple Query protocol
     */
    private static String parseQMessage(byte[] bytes) {
        // Skips the type byte and the length; the text keeps the query's trailing NUL and uses the
        // platform default charset.
        return new String(bytes, 5, bytes.length - 5);
    }

    private static String parseBackEMessage(byte[] bytes) {
        // Error and notice fields are NUL-terminated, so each field ends up on its own line.
        return new String(bytes, 5, bytes.length - 5).replace('\0', '\n');
    }

    private static String parseBackNMessage(byte[] bytes) {
        return new String(bytes, 5, bytes.length - 5).replace('\0', '\n');
    }

    // P - 4 len - name - [0] - [sql] - [0]
    private static String parsePMessage(byte[] bytes) {
        // Copies what follows the header: statement name, NUL, query, NUL, then parameter data.
        final byte[] payload = new byte[bytes.length - 5];
        System.arraycopy(bytes, 5, payload, 0, bytes.length - 5);
        boolean inSqlQuery = false;
        int startIndex = 0;
        int endIndex = 0;
        for (int i = 0; i < payload.length; i++) {
            // find first 0 for Name
            // find second 0 for Query

            if (payload[i] == 0 && !inSqlQuery) {
                // start of query
                inSqlQuery = true;
                // The first NUL ends the statement name. With payload "s1\0SELECT 1\0", startIndex
                // is 3 and endIndex is 11, giving "SELECT 1". An unnamed statement starts with
                // NUL, so startIndex is 1.
                startIndex = i + 1;
            } else if (payload[i] == 0 && inSqlQuery) {
                // end of query
                endIndex = i;
                break;
            }
        }

        final byte[] stringBytes = new byte[endIndex - startIndex];
        System.arraycopy(payload, startIndex, stringBytes, 0, stringBytes.length);
        return new String(stringBytes, StandardCharsets.UTF_8);
    }
}
