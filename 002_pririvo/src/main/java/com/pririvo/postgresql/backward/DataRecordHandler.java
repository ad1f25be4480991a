/*
 * Decodes one DataRow backend message into a list of column values as UTF-8 strings and hands them
 * to IRecordingService.dataRow. That service matches the values to field names by position. SQL
 * NULL columns become null list entries.
 */
package com.pririvo.postgresql.backward;

import com.pririvo.postgresql.ByteConverter;
import com.pririvo.recording.IRecordingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DataRecordHandler implements RecordHandler {
    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);

        List<String> list = new ArrayList<>();

        try {
            // Skips the type byte and the four-byte length.
            bais.readNBytes(5);
            // A two-byte column count follows, and that many length-prefixed values come after it.
            int size = ByteConverter.int2(bais.readNBytes(2), 0);

            for (int i = 0; i < size; i++) {
                int colLen = ByteConverter.int4(bais.readNBytes(4), 0);
                // A length of -1 marks SQL NULL and has no value bytes after it.
                if (colLen == -1) {
                    list.add(null);
                    continue;
                }
                // readNBytes returns fewer bytes instead of failing when the buffer runs short.
                byte[] colBytes = bais.readNBytes(colLen);
                list.add(new String(colBytes, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        recordingService.dataRow(list, socketThreadId);
    }
}
