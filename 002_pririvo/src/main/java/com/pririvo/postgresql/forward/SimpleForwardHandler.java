/*
 * Handles one message with no buffering: without a mock rule it records the body and writes the
 * message straight to the server; with one it answers the client directly.
 */
package com.pririvo.postgresql.forward;

import com.pririvo.data.MockRule;
import com.pririvo.postgresql.PgMessage;
import com.pririvo.recording.IRecordingService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class SimpleForwardHandler extends BaseForwardHandler {

    private static final Logger LOGGER = Logger.getLogger(SimpleForwardHandler.class.getName());

    private final IRecordingService recordingService;
    private final Long socketThreadId;

    @Override
    public void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd) throws IOException {

        if (appliedMockRule == null) {

            LOGGER.finest("msg forwarded");
            LOGGER.finest("===========");

            // Recording happens before the write, under the connection's thread id, and is not
            // gated on isRunning here.
            recordingService.queryParse(cmd.getBody(), socketThreadId);

            serverOutput.write(cmd.getBytes());
            serverOutput.flush();
        } else {
            LOGGER.finest("msg mocked");
            LOGGER.finest("===========");
            // Both flags are false, unlike the extended handler, which can report a leading BEGIN
            // and passes true for the last flag.
            sendMockQueryResult(clientOutput, appliedMockRule, false, false);
        }

    }
}
