package com.pririvo.manage;

import com.pririvo.events.EventBus;
import com.pririvo.events.ManageCommandEvent;
import com.pririvo.postgresql.ByteConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

import static java.lang.String.format;

/**
 * Reads framed manage commands until end of stream and publishes one ManageCommandEvent per known
 * command.
 */
@RequiredArgsConstructor
public class ManageReceiver {
    private static final Logger LOGGER = Logger.getLogger(ManageReceiver.class.getName());
    private final EventBus eventBus;

    /**
     * Messages come in format
     * command letter (1 byte) + message length (4 bytes int) + optional message
     */
    public void receivedManageData(InputStream inputStream, OutputStream outputStream) {
        final byte[] header = new byte[5];
        String cmd;
        String data = null;

        int cmdDataLength;
        int bytesRead;
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        try {
            while ((bytesRead = inputStream.read(header, bytesReadPosition, bytesToRead)) != -1) {
                // cmd: QLlIE
                if (bytesRead < bytesToRead) {
                    // only some portion of the header was received
                    // in this case we need to read again until all bytes are read and form a complete header
                    bytesReadPosition += bytesRead;
                    bytesToRead -= bytesRead;
                    continue;
                }

                // complete header is available, the next read starts a new header
                bytesReadPosition = 0;
                bytesToRead = 5;
                cmd = String.valueOf((char) header[0]);
                // The length counts only the payload after the 5 header bytes. For example, "I"
                // with length 40 reads 40 more bytes.
                cmdDataLength = ByteConverter.int4(header, 1);
                LOGGER.finest("<-- ");
                LOGGER.finest(format("header received cmd: %s, length: %d", cmd, cmdDataLength));
                ManageCommand manageCommand = ManageCommand.fromCommand(cmd);
                if (manageCommand == null) {
                    LOGGER.severe(format("command %s not allowed, skipped", cmd));
                    // No event is published for an unknown letter.
                    continue;
                }

                // Reset for each command so a command without payload never carries the previous
                // payload.
                data = null;
                if (cmdDataLength > 0) {
                    final byte[] dataBytes = new byte[cmdDataLength];
                    inputStream.readNBytes(dataBytes, 0, cmdDataLength);
                    // Decoded with the platform default charset.
                    data = new String(dataBytes, 0, cmdDataLength);
                }

                manageCommand.setData(data);
                eventBus.publish(new ManageCommandEvent(manageCommand));
            }
        } catch (Exception e) {
            LOGGER.severe(e.getMessage());
        }
    }
}
