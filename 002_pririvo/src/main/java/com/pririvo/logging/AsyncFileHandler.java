/*
 * File handler that hands each record to an AsyncHandler queue. Its worker writes the record
 * through syncPublish, which runs the inherited FileHandler.publish with LogFormat. The
 * no-argument constructor takes the file pattern from the LogManager configuration.
 */
package com.pririvo.logging;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;

public class AsyncFileHandler extends FileHandler implements SyncPublisher {
    private final AsyncHandler asyncHandler;

    public AsyncFileHandler() throws IOException, SecurityException {
        super();
        setFormatter(new LogFormat());
        asyncHandler = new AsyncHandler(this);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        asyncHandler.publish(record);
    }

    @Override
    public void syncPublish(LogRecord record) {
        super.publish(record);
    }
}
