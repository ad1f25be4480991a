/*
 * Builds synthetic PostgreSQL backend messages from a recorded MockRule and writes them to a
 * client stream, so the client gets a full reply without a server. sendMockQueryResult picks the
 * sequence: an optional BEGIN acknowledgement, Parse and Bind acknowledgements, RowDescription and
 * DataRows or NoData, CommandComplete and finally ReadyForQuery. A recorded error state instead
 * sends a fixed ErrorResponse. Each message is the type byte plus a four-byte length that counts
 * itself but not the type byte. RowDescription and DataRow both order columns by positionInTable
 * so that values line up with their fields.
 */
package com.pririvo.postgresql.forward;

import com.pririvo.data.CsvRow;
import com.pririvo.data.MockField;
import com.pririvo.data.MockRule;
import com.pririvo.postgresql.ByteConverter;
import com.pririvo.postgresql.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class BaseForwardHandler implements ForwardHandler {
    private final static Logger LOGGER = Logger.getLogger(BaseForwardHandler.class.getName());

    /**
     * When hasBegin is set, a leading BEGIN is acknowledged with its own Parse, Bind and
     * CommandComplete before the query's reply. When extendedProtocol is set, the query's own
     * Parse and Bind are acknowledged.
     */
    protected void sendMockQueryResult(OutputStream output, MockRule mockRule, boolean hasBegin, boolean extendedProtocol) throws IOException {
        // A recorded 'E' status replays only the canned error and ReadyForQuery 'E', and no result
        // messages.
        if (mockRule.getTransactionState().equals("E")) {
            LOGGER.info("Transaction state indicator is 'E' (error). Sending error...");
            sendError(output);
            readyForQuery(output, "E");
            return;
        }

        if (hasBegin) {
            parseComplete(output);
            bindComplete(output);
            commandComplete(output, "BEGIN");
        }

        if (extendedProtocol) {
            parseComplete(output);
            bindComplete(output);
        }

        if (mockRule.isSelect()) {
            rowDescription(output, mockRule);
            // A select whose rows are null sends only the RowDescription.
            if (mockRule.getRows() != null) {
                dataRow(output, mockRule);
            }
        } else if (extendedProtocol) {
            // NoData answers the Describe of the extended protocol only
            noData(output);
        }

        // The trailing count is rewritten to the number of replayed rows: "SELECT 5" with 3 rows
        // becomes "SELECT 3". A status without a trailing number is unchanged, and null rows keep
        // the recorded status.
        String status = mockRule.getRows() == null ?
                mockRule.getStatus() :
                mockRule.getStatus().replaceFirst("\\s\\d+$", " " + mockRule.getRows().size());

        commandComplete(output, status);
        readyForQuery(output, mockRule.getTransactionState());
    }

    private void parseComplete(OutputStream output) throws IOException {
        // ParseComplete has no body, so its length field holds just 4.
        byte[] parseComplete = new byte[]{'1', 0, 0, 0, 4};
        output.write(parseComplete);
        char messageType = (char) parseComplete[0];
        LOGGER.finest(String.format("          msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    private void bindComplete(OutputStream output) throws IOException {
        byte[] bindComplete = new byte[]{'2', 0, 0, 0, 4};
        output.write(bindComplete);
        char messageType = (char) bindComplete[0];
        LOGGER.finest(String.format("           msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    private void commandComplete(OutputStream output, String cmd) throws IOException {
        // The array holds the type byte, the four-byte length, the text and a NUL, which stays 0.
        // "BEGIN" gives 11 bytes with a length field of 10.
        byte[] commandComplete = new byte[5 + cmd.length() + 1];
        commandComplete[0] = (byte) 'C';

        byte[] lengthBytes = new byte[4];
        // Length counts itself (4), the text and the NUL: 4 + length + 1.
        ByteConverter.int4(lengthBytes, 0, 5 + cmd.length());
        System.arraycopy(lengthBytes, 0, commandComplete, 1, 4);

        byte[] textBytes = cmd.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(textBytes, 0, commandComplete, 5, textBytes.length);
        output.write(commandComplete);
        char messageType = (char) commandComplete[0];
        LOGGER.finest(String.format("        msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    private void readyForQuery(OutputStream output, String transactionStatus) throws IOException {
        byte[] readyForQuery = new byte[]{'Z', 0, 0, 0, 5, 0};
        // Only the first byte of the status is sent, e.g. 'I', 'T' or 'E'. An empty status string
        // would fail here.
        readyForQuery[5] = transactionStatus.getBytes()[0];

        output.write(readyForQuery);
        char messageType = (char) readyForQuery[0];
        LOGGER.finest(String.format("          msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    private void noData(OutputStream output) throws IOException {
        byte[] noData = new byte[]{'n', 0, 0, 0, 4};
        output.write(noData);
        char messageType = (char) noData[0];
        LOGGER.finest(String.format("         msg mock %s (%s) backwarded", messageType, Message.getMessageB(messageType)));
        output.flush();
    }

    private void rowDescription(OutputStream output, MockRule mockRule) throws IOException {
        byte rowDescription = (byte) 'T';
        List<byte[]> fieldsBytes = new ArrayList<>();
        AtomicInteger messageSize = new AtomicInteger();
        mockRule.getFields()
                .stream()
                .sorted(Comparator.comparingInt(MockField::positionInTable))
                .forEach(mf -> {
                    byte[] fb = mf.toByteArray();
                    fieldsBytes.add(fb);
                    messageSize.addAndGet(fb.length);
                });

        // Adds 4 for the length field and 2 for the field count. The type byte is not counted in
        // the length, so the array is one byte longer.
        messageSize.addAndGet(6);

        byte[] messageSizeBytes = new byte[4];
        byte[] fieldsSizeBytes = new byte[2];

        byte[] bytes = new byte[messageSize.get() + 1];
        bytes[0] = rowDescription;
        int position = 1;

        ByteConverter.int4(messageSizeBytes, 0, messageSize.get());
        ByteConverter.int2(fieldsSizeBytes, 0, mockRule.getFields().size());

        System.arraycopy(messageSizeBytes, 0, bytes, position, messageSizeBytes.length);
        position += messageSizeBytes.length;

        System.arraycopy(fieldsSizeBytes, 0, bytes, position, fieldsSizeBytes.length);
        position += fieldsSizeBytes.length;

        for (byte[] f : fieldsBytes) {
            System.arraycopy(f, 0, bytes, position, f.length);
            position += f.length;
        }

        output.write(bytes);
        char messageType = (char) bytes[0];

        // The hex dump is built only when FINEST logging is enabled.
        if (LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest(String.format("         msg mock %s (%s) backwarded, description bytes: %s", messageType, Message.getMessageB(messageType),
                    fieldsBytes.stream().map(arr -> IntStream.range(0, arr.length)
                            .mapToObj(i -> String.format("%02X", arr[i]))
                            .collect(Collectors.joining(" ", "[", "]"))).collect(Collectors.joining(", ", "[", "]"))));
        output.flush();
    }

    private void dataRow(OutputStream output, MockRule mockRule) throws IOException {
        List<List<byte[]>> data = new ArrayList<>();

        for (CsvRow mockDataRow : mockRule.getRows()) {
            List<byte[]> dataRow = new ArrayList<>();
            // Same column order as the RowDescription, so each cell lands under its field.
            List<String> columns = mockRule.getFields().stream()
                    .sorted(Comparator.comparingInt(MockField::positionInTable))
                    .map(MockField::getName)
                    .toList();
            for (String column : columns) {
                // A missing or null cell becomes a null entry, which is sent as length -1.
                String cell = mockDataRow.getValue(column);
                if (cell != null) {
                    dataRow.add(cell.getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                dataRow.add(null);
            }
            data.add(dataRow);
        }

        LOGGER.finest(String.format("                msg mock D (DataRow size: %d backwarded", data.size()));

        sendData(output, data);
    }

    private void sendData(OutputStream output, List<List<byte[]>> rowData) throws IOException {
        for (List<byte[]> row : rowData) {
            // Starts at 6 for the length field and column count. Each cell adds its 4-byte length
            // prefix plus its bytes. Row ["ab", null] gives 6 + (4 + 2) + 4 = 16.
            int rowSize = 6;
            byte[] rowSizeBytes = new byte[4];
            byte[] columnSizeBytes = new byte[2];
            byte[] columnDataSizeBytes = new byte[4];

            for (byte[] cell : row) {
                if (cell != null) {
                    rowSize += cell.length;
                }
                rowSize += 4;
            }

            ByteConverter.int4(rowSizeBytes, 0, rowSize);
            ByteConverter.int2(columnSizeBytes, 0, row.size());

            byte[] header = new byte[1 + rowSizeBytes.length + columnSizeBytes.length];
            header[0] = (byte) 'D';
            System.arraycopy(rowSizeBytes, 0, header, 1, rowSizeBytes.length);
            System.arraycopy(columnSizeBytes, 0, header, 1 + rowSizeBytes.length, columnSizeBytes.length);

            output.write(header);

            for (byte[] cell : row) {
                if (cell != null) {
                    ByteConverter.int4(columnDataSizeBytes, 0, cell.length);
                    output.write(columnDataSizeBytes);
                    output.write(cell);
                } else {
                    // A length of -1 with no bytes after it encodes SQL NULL.
                    ByteConverter.int4(columnDataSizeBytes, 0, -1);
                    output.write(columnDataSizeBytes);
                }
                // Flushes after every cell.
                output.flush();
            }
        }
    }

    private void sendError(OutputStream output) throws IOException {
        // Each field starts with its one-letter code and holds a fixed value.
        String s = "SERROR";
        String v = "VERROR";
        String c = "C42601";
        String m = "MThis exception was triggered by a mock";
        String p = "P1";
        String f = "Fscan.l";
        String l = "L1";
        String r = "Rscanner_yyerror";
        String delim = "\0";
        // Fields are joined by NUL. One more NUL ends the last field and a final NUL ends the
        // list.
        String full = String.join(delim, s, v, c, m, p, f, l, r) + delim + delim;

        byte[] body = full.getBytes(StandardCharsets.UTF_8);
        byte[] length = new byte[4];
        // The length counts the body and the four length bytes but not the type byte.
        ByteConverter.int4(length, 0, body.length + 4);

        byte[] message = new byte[body.length + 5];
        System.arraycopy("E".getBytes(), 0, message, 0, 1);
        System.arraycopy(length, 0, message, 1, 4);
        System.arraycopy(body, 0, message, 5, body.length);

        // This does not flush; the ReadyForQuery that sendMockQueryResult writes next flushes the
        // stream.
        output.write(message);
    }

}
