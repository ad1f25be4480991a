/*
 * Callbacks that AsyncHandler's worker uses to write, flush and close the underlying handler.
 */
package com.pririvo.logging;

import java.util.logging.LogRecord;

public interface SyncPublisher {

    void syncPublish(final LogRecord record);

    void flush();

    void close();
}
