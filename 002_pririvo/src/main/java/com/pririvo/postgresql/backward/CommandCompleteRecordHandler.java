/*
 * Turns a recorded CommandComplete backend message into its tag text, such as "SELECT 3", and
 * passes it with the connection id to IRecordingService.commandComplete.
 */
package com.pririvo.postgresql.backward;

import com.pririvo.postgresql.ByteConverter;
import com.pririvo.recording.IRecordingService;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CommandCompleteRecordHandler implements RecordHandler {
    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        // The four-byte length at offset 1 counts itself and the text's NUL terminator.
        // Subtracting both gives the text size: a length of 13 gives 8 bytes for "SELECT 3".
        int textLength = ByteConverter.int4(dataBytes, 1) - 4 - 1;
        // Clamps the size to the bytes actually present after the 5-byte header, so a short buffer
        // yields shorter or empty text instead of a copy error.
        textLength = Math.max(0, Math.min(textLength, dataBytes.length - 5));
        byte[] textBytes = new byte[textLength];
        System.arraycopy(dataBytes, 5, textBytes, 0, textLength);
        String txt = new String(textBytes, StandardCharsets.UTF_8);

        recordingService.commandComplete(txt, socketThreadId);
    }
}
