/*
 * Separates logging calls from output. publish puts each record into a queue bounded at 1000, and
 * a daemon worker takes records in order and passes them to the delegate's syncPublish. When the
 * queue is full, the record is dropped with a note on standard error, so the caller is never
 * blocked. close queues a sentinel record, so the worker writes everything queued before it and
 * then flushes. close then waits for the worker and closes the delegate.
 */
package com.pririvo.logging;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AsyncHandler extends Handler {
    private final SyncPublisher delegate;
    private final BlockingQueue<LogRecord> queue = new LinkedBlockingQueue<>(1000);
    private final Thread worker;

    public AsyncHandler(SyncPublisher delegate) {
        this.delegate = delegate;
        // The thread is named after the delegate's class, for example AsyncFileHandler.
        this.worker = new Thread(this::process, delegate.getClass().getSimpleName());
        worker.setDaemon(true);
        worker.start();
    }

    private void process() {
        try {
            while (true) {
                LogRecord record = queue.take();
                // Uses an identity comparison, so only the shared sentinel instance stops the
                // loop.
                if (record == POISON_PILL) break; // Graceful shutdown
                delegate.syncPublish(record);
            }
        } catch (InterruptedException ignored) {
            // interrupted (shutdown)
        } finally {
            // Runs on the normal exit, when the sentinel arrives, and also on interruption.
            delegate.flush(); // flush any remaining logs
        }
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        if (!queue.offer(record)) {
            System.err.println("Log dropped: " + record.getMessage());
        }
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void close() {
        try {
            queue.put(POISON_PILL); // Send POISON_PILL to stop processing, waiting for room in a full queue
            worker.join();
        } catch (InterruptedException ignored) {
        }
        delegate.close(); // Close underlying handler
    }

    private static final LogRecord POISON_PILL = new LogRecord(Level.OFF, "POISON");
}
