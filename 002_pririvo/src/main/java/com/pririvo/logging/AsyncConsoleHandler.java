/*
 * Console handler whose publish only queues the record on an AsyncHandler. The worker thread then
 * calls syncPublish, which runs the inherited ConsoleHandler output using LogFormat.
 */
package com.pririvo.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

public class AsyncConsoleHandler extends ConsoleHandler implements SyncPublisher {
    private final AsyncHandler asyncHandler;

    public AsyncConsoleHandler() {
        super();
        setFormatter(new LogFormat());
        asyncHandler = new AsyncHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        asyncHandler.publish(record);
    }

    @Override
    public void syncPublish(LogRecord record) {
        super.publish(record);
    }
}
