/*
 * Decodes a RowDescription backend message into MockField objects and passes them to
 * IRecordingService.rowDescription. The service uses them to name the values of later DataRows.
 * Each field has a NUL-terminated name and six fixed-width attributes. The attributes are stored
 * as a list of integers in wire order: table oid, position, type oid, type length, type modifier
 * and format. The header is skipped, then the field count is read, then each field is read in turn
 * from one shared stream. If an IOException occurs, it is logged and no description is reported.
 */
package com.pririvo.postgresql.backward;

import com.pririvo.data.MockField;
import com.pririvo.postgresql.ByteConverter;
import com.pririvo.recording.IRecordingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RowDescriptionRecordHandler implements RecordHandler {
    private final static Logger LOGGER = Logger.getLogger(RowDescriptionRecordHandler.class.getName());

    private final IRecordingService recordingService;

    @Override
    public void handle(byte[] dataBytes, long socketThreadId) {
        ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);
        try {
            // Skips the type byte and the four-byte length.
            bais.readNBytes(5);
            int size = ByteConverter.int2(bais.readNBytes(2), 0);
            MockField[] fields = new MockField[size];

            for (int i = 0; i < fields.length; i++) {
                fields[i] = new MockField();

                // The name must be read first, since its variable length decides where the
                // fixed-width attributes begin.
                String columnLabel = receiveCanonicalString(bais);
                fields[i].setName(columnLabel);

                int tableOid = ByteConverter.bytesToInt(bais.readNBytes(4));
                int positionInTable = ByteConverter.bytesToInt(bais.readNBytes(2));
                int typeOid = ByteConverter.bytesToInt(bais.readNBytes(4));
                int typeLength = ByteConverter.bytesToInt(bais.readNBytes(2));
                int typeModifier = ByteConverter.bytesToInt(bais.readNBytes(4));
                int formatType = ByteConverter.bytesToInt(bais.readNBytes(2));

                // The list keeps wire order, so any reader of these values depends on this index
                // order.
                List<Integer> values = new ArrayList<>(Arrays.asList(tableOid, positionInTable, typeOid, typeLength, typeModifier, formatType));

                fields[i].setValues(values);
            }

            recordingService.rowDescription(fields, socketThreadId);
        } catch (IOException e) {
            LOGGER.severe(e.getMessage());
        }
    }

    private String receiveCanonicalString(ByteArrayInputStream bais) {
        // read() returns -1 at the end of the stream and 0 at the terminator, so the loop stops at
        // either. The NUL itself is consumed.
        int bt = bais.read();
        ByteArrayOutputStream charBuffer = new ByteArrayOutputStream();
        while (bt > 0) {
            charBuffer.write(bt);
            bt = bais.read();
        }
        return charBuffer.toString(StandardCharsets.UTF_8);
    }
}
