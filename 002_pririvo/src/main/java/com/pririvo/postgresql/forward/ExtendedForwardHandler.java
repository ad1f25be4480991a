/*
 * Buffers extended-protocol messages from the client until a sync point, then either forwards the
 * whole batch to the server or answers the client with a mocked result. The deque is supplied
 * through the constructor, so messages keep piling up across calls until a handler built with
 * isSync true drains or clears it. On the forward path, recording sees the body of each 'Q' or 'P'
 * message, in the order the messages were queued. On the mock path, nothing queued reaches the
 * server.
 */
package com.pririvo.postgresql.forward;

import com.pririvo.StringUtils;
import com.pririvo.data.MockRule;
import com.pririvo.postgresql.Message;
import com.pririvo.postgresql.PgMessage;
import com.pririvo.recording.IRecordingService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ExtendedForwardHandler extends BaseForwardHandler {

    private static final Logger LOGGER = Logger.getLogger(ExtendedForwardHandler.class.getName());

    /**
     * FIFO queue of pending client messages, owned by the caller and emptied only when a sync
     * handler runs.
     */
    private final ArrayDeque<PgMessage> shelveList;
    private final IRecordingService recordingService;
    private final long socketThreadId;
    /**
     * Unboxed in handle, so it must not be null.
     */
    private final Boolean isSync;

    @Override
    public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd) throws IOException {

        LOGGER.finest("extended protocol queue activated");
        // The current message is queued before the sync check so that the sync message itself is
        // part of the batch that gets forwarded or dropped.
        shelveList.add(cmd);
        LOGGER.finest("msg shelved");
        LOGGER.finest("------------");

        if(isSync) {
            LOGGER.finest("extended protocol queue completed");

            if (appliedMockRule == null) {
                // removeFirst keeps the original send order, which the server needs to pair parse,
                // bind and execute steps.
                while (!shelveList.isEmpty()) {

                    PgMessage msg = shelveList.removeFirst();

                    LOGGER.finest("msg forward from queue");
                    LOGGER.finest(String.format("msg %s (%s) forwarded", msg.getCmd(), Message.getMessageF((char) msg.getCmd())));
                    LOGGER.finest("---------------");

                    serverOutput.write(msg.getBytes());

                    // 'Q' = simple query, 'P' = parse
                    if(recordingService.isRunning() && (msg.getCmd() == 'Q' || msg.getCmd() == 'P'))
                        recordingService.queryParse(msg.getBody(), socketThreadId);
                }
                // A single flush after the whole batch sends everything up to the sync together.
                serverOutput.flush();
                LOGGER.finest("===============");
            } else {
                LOGGER.log(Level.INFO, "msg mocked rule applied {0}", StringUtils.crop(appliedMockRule.getCondition(), 100));
                LOGGER.finest("===============");
                boolean hasBegin = false;
                // Only the first queued message is inspected, so a batch whose first body is
                // "BEGIN" sets hasBegin, while a "begin" later in the batch is ignored.
                PgMessage msg = shelveList.peekFirst();
                if(msg != null && msg.getBody() != null && msg.getBody().equalsIgnoreCase("begin"))
                    hasBegin = true;
                sendMockQueryResult(clientOutput, appliedMockRule, hasBegin, true);
                // Dropping the batch means the mocked statements are never replayed to the server
                // on a later sync.
                shelveList.clear();
            }
        }

    }

}
