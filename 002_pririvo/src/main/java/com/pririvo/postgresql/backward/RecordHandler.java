/*
 * Callback contract for one backend message from one connection.
 */
package com.pririvo.postgresql.backward;

public interface RecordHandler {
    void handle(byte[] dataBytes, long socketThreadId);
}
