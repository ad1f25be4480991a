package com.pririvo.postgresql;

import com.pririvo.IMockRuleService;
import com.pririvo.IMockService;
import com.pririvo.data.MockRule;
import com.pririvo.events.EventBus;
import com.pririvo.events.NotificationEvent;
import com.pririvo.events.QuitEvent;
import com.pririvo.postgresql.backward.CommandCompleteRecordHandler;
import com.pririvo.postgresql.backward.DataRecordHandler;
import com.pririvo.postgresql.backward.ReadyForQueryRecordHandler;
import com.pririvo.postgresql.backward.RecordHandler;
import com.pririvo.postgresql.backward.RowDescriptionRecordHandler;
import com.pririvo.postgresql.forward.DummyForwardHandler;
import com.pririvo.postgresql.forward.ExtendedForwardHandler;
import com.pririvo.postgresql.forward.ForwardHandler;
import com.pririvo.postgresql.forward.SimpleForwardHandler;
import com.pririvo.recording.IRecordingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

import static java.lang.String.format;

/**
 * Relays framed PostgreSQL messages in both directions for each socket thread, choosing a mock
 * rule per statement and recording server replies while recording runs.
 */
@RequiredArgsConstructor
public class PgMockService implements IMockService {
    private static final Logger LOGGER = Logger.getLogger(PgMockService.class.getName());
    private final IMockRuleService mockRuleService;
    private final IRecordingService recordingService;
    private final EventBus eventBus;

    /**
     * Shared by all connections and keyed by socket thread id, one rule each. It is set on P or Q
     * and removed after Q or S.
     */
    private final Map<Long, MockRule> appliedMockRules = new ConcurrentHashMap<>();
    /**
     * AuthenticationOk carries a 4-byte zero code after 'R' and its length.
     */
    private static final byte[] AUTHENTICATION_OK = {0, 0, 0, 0};

    /*
        Parse/bind/execute flow.

        Data of all cmds comes in common format:
        cmd 1 byte + data length 4 bytes + data

        Shelve cmd parse + bind */
    /*todo for deque must exists method to clean up unsuitable cmd.
        For example "P" follows "B", then all cmd in queue must be marked as inappropriate*/

    @Override
    public void parseAndMockForwardData(InputStream input, OutputStream serverOutput, OutputStream clientOutput,
                                        long socketThreadId) throws IOException {
        final byte[] header = new byte[5];

        int lengthIdx = 0;
        int messageLength;
        boolean tlsFlow;

        int bytesRead;
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        // One deque per connection loop, passed to every ExtendedForwardHandler of this
        // connection. Only the handler made for 'S' gets true as its last argument.
        final var shelveList = new ArrayDeque<PgMessage>();
        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {
            // cmd: QPBDESX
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

            // if no messages are expected from a client the very first message consists of messageLength (4bytes) + data.
            // There is no leading cmd byte.
            // In another case message consists of leading cmd byte + messageLength (4bytes) + data
            // Check if the first byte is a command or a part of the data length
            char messageType = (char) header[0];
            // A startup or SSL request message has no type byte. Its first byte is the top byte of
            // its length, which is zero for any length below 2^24. Once a typed message is seen,
            // lengthIdx stays 1.
            if (messageType != 0) {
                lengthIdx = 1;
            }
            /*
            * A TLS record content type as the first byte means the client started a TLS session.
            * */
            tlsFlow = switch (header[0]) {
                case 0x14,  /* Change Cipher Spec */
                        0x15,   /* Alert */
                        0x16,   /* Handshake */
                        0x17,   /* Application Data */
                        (byte) 0xff ->
                        true;
                default -> false;
            };
            if (tlsFlow) {
                String message = "TlS was detected. Flowixsql server does not support TLS";
                LOGGER.severe(message);
                eventBus.publish(new NotificationEvent(message, true));
                eventBus.publish(new QuitEvent());
                return;
            }

            // The protocol length counts itself but not the type byte. For example, 'Q' with
            // length 13 gives 14 bytes, and a startup length of 8 gives 8 bytes.
            messageLength = ByteConverter.int4(header, lengthIdx) + lengthIdx;
            // todo data[0] must belong to diapazon
            final byte[] dataBytes = new byte[messageLength];
            // For a startup message, these 5 bytes are the 4 length bytes plus the first payload
            // byte.
            System.arraycopy(header, 0, dataBytes, 0, 5);

            int toEnd = dataBytes.length - header.length;
            // readNBytes keeps reading until toEnd bytes arrive or the stream ends.
            input.readNBytes(dataBytes, 5, toEnd);//exclude already read bytes

            LOGGER.finest("--> forward data, socketThreadId " + socketThreadId);
            LOGGER.finest(Utils.bytesToHex(dataBytes, dataBytes.length));
            final PgMessage cmd = BytesToPgMessageConverter.convert(messageType, dataBytes);
            LOGGER.finest(format("msg %s (%s) forwarded, msg length: %d, timestamp: %d",
                    messageType, Message.getMessageF(messageType), cmd.getBytes().length, System.nanoTime()));
            if (cmd.getBody() != null) {
                LOGGER.finest(format("msg text: \n%s", cmd.getBody().trim()));
            }

            boolean clearAppliedMockRule = false;
            // A new handler is made per message. P and Q look up a rule by trimmed SQL, so the B,
            // D and E that follow a P see the same rule.
            ForwardHandler forwardHandler = switch (messageType) {
                case 'D' -> new ExtendedForwardHandler(shelveList, recordingService, socketThreadId,  false);
                case 'E' -> new ExtendedForwardHandler(shelveList, recordingService, socketThreadId,  false);
                case 'B' -> new ExtendedForwardHandler(shelveList, recordingService, socketThreadId, false);
                case 'P' -> {
                    String body = cmd.getBody();
                    if (body != null) {
                        mockRuleService.findMockRule(body.trim())
                                .ifPresent(mr -> appliedMockRules.put(socketThreadId, mr));
                    }

                    yield new ExtendedForwardHandler(shelveList, recordingService, socketThreadId,  false);
                }
                case 'Q' -> {
                    String body = cmd.getBody();
                    if (body != null) {
                        mockRuleService.findMockRule(body.trim())
                                .ifPresent(mr -> appliedMockRules.put(socketThreadId, mr));
                    }

                    clearAppliedMockRule = true;
                    yield new SimpleForwardHandler(recordingService, socketThreadId);
                }
                case 'S' -> {
                    clearAppliedMockRule = true;
                    yield new ExtendedForwardHandler(shelveList, recordingService, socketThreadId,  true);
                }
                // Other types, such as 'X' or a typeless startup message (type 0), go to
                // DummyForwardHandler.
                default -> new DummyForwardHandler();
            };
            // Read after the switch so a rule found for this P or Q already reaches its own
            // handler.
            final MockRule appliedMockRule = appliedMockRules.get(socketThreadId);
            forwardHandler.handle(serverOutput, clientOutput, appliedMockRule, cmd);

            // Removed only after handling, so the Q or S handler still sees the rule and the next
            // statement starts without one.
            if (clearAppliedMockRule) {
                appliedMockRules.remove(socketThreadId);
            }
        }
    }

    @Override
    public void parseAndMockBackwardData(InputStream input, OutputStream output, long socketThreadId) throws IOException {
        final byte[] header = new byte[5];

        int messageLength;
        int bytesReadPosition = 0;
        int bytesToRead = 5;
        int bytesRead;
        boolean messageReceived = false;
        while ((bytesRead = input.read(header, bytesReadPosition, bytesToRead)) != -1) {
            // cmd: RSKZTDnCE12NX
            if (bytesRead < bytesToRead) {
                // check if it is a first time tls check response
                if (bytesRead == 1 && bytesReadPosition == 0 && !messageReceived) {
                    // TLS check
                    final var tlsCheckResult = switch (header[0]) {
                        case 'N' -> "Postgresql server does not support SSL";
                        case 'S' -> "Postgresql server supports SSL";
                        default -> "Unknown command " + header[0];
                    };
                    LOGGER.info(tlsCheckResult);
                    output.write(header, 0, bytesRead);
                    output.flush();
                    continue;
                }

                // the number of bytes read is less than 5
                // it means that some portion of the header was received
                bytesReadPosition += bytesRead;
                bytesToRead -= bytesRead;
                continue;
            }

            // complete header is available, the next read starts a new header
            bytesReadPosition = 0;
            bytesToRead = 5;
            messageReceived = true;
            char messageType = (char) header[0];
            messageLength = ByteConverter.int4(header, 1);

            // The server length excludes the type byte. For example, 'Z' with length 5 gives 6
            // bytes.
            final byte[] dataBytes = new byte[messageLength + 1];
            System.arraycopy(header, 0, dataBytes, 0, 5);

            int toEnd = dataBytes.length - 5;
            input.readNBytes(dataBytes, 5, toEnd); //exclude already read bytes

            /* [R0 0 0 0]  a successful authentication to occur.
                R00000 auth ok flag 4 bytes*/
            if (messageType == 'R' && Arrays.equals(
                    Arrays.copyOfRange(dataBytes, 5, 9), //5 - skip cmd byte and length
                    AUTHENTICATION_OK)) {
                LOGGER.finest("CONNECTED");
                LOGGER.finest("===========");
            }

            LOGGER.finest("running: " + recordingService.isRunning());
            // Only C, Z, T and D are recorded, and only while recording runs.
            if (recordingService.isRunning()) {
                //save cmd bytes from server
                final RecordHandler handler = switch (messageType) {
                    case 'C' -> new CommandCompleteRecordHandler(recordingService);
                    case 'Z' -> new ReadyForQueryRecordHandler(recordingService);
                    case 'T' -> new RowDescriptionRecordHandler(recordingService);
                    case 'D' -> new DataRecordHandler(recordingService);
                    default -> null;
                };

                if (handler != null) {
                    handler.handle(dataBytes, socketThreadId);
                }
            }

            final PgMessage cmd = BytesToPgMessageConverter.convert(messageType, dataBytes);
            LOGGER.finest("<-- backward data, socketThreadId: " + socketThreadId);
            LOGGER.finest(format("msg %s (%s) backwarded, msg length: %d",
                    messageType, Message.getMessageB(messageType), dataBytes.length));
            if (cmd.getBody() != null) {
                LOGGER.finest(format("msg back text: \n%s", cmd.getBody().trim()));
            }
            LOGGER.finest(Utils.bytesToHex(dataBytes, dataBytes.length));
            LOGGER.finest("------------");
            // go to client
            if (messageType == 'Z') {
                LOGGER.finest("================");
            }
            // Every server message is forwarded unchanged whether recorded or not. Flushing each
            // one sends it to the client right away.
            output.write(dataBytes, 0, dataBytes.length);
            output.flush();
        }
    }
}
