/*
 * Single step that routes one parsed client message either to the server or to a mocked reply.
 */
package com.pririvo.postgresql.forward;

import com.pririvo.data.MockRule;
import com.pririvo.postgresql.PgMessage;

import java.io.IOException;
import java.io.OutputStream;

public interface ForwardHandler {

    void handle(OutputStream serverOutput, OutputStream clientOutput, MockRule appliedMockRule, PgMessage cmd) throws IOException;

}
