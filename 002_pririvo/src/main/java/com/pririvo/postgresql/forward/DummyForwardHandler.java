/*
 * Passes the client's message to the server unchanged and flushes it at once. The client stream
 * and the mock rule go unused, so nothing is replayed.
 */
package com.pririvo.postgresql.forward;

import com.pririvo.data.MockRule;
import com.pririvo.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

public class DummyForwardHandler extends BaseForwardHandler {
    private final static Logger LOGGER = Logger.getLogger(DummyForwardHandler.class.getName());

    @Override
    public void handle(OutputStream serverOutput,
                       OutputStream clientOutput,
                       MockRule appliedMockRule,
                       PgMessage cmd) throws IOException {
        LOGGER.finest("msg forwarded without changes");
        LOGGER.finest("===========");
        serverOutput.write(cmd.getBytes());
        serverOutput.flush();
    }
}
