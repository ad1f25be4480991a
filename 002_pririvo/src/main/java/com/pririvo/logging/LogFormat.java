package com.pririvo.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats each record as one line: the date and time with milliseconds, then the level, the logger
 * name and the message with its parameters filled in.
 */
public class LogFormat extends Formatter {
    @Override
    public String format(LogRecord record) {
        // The milliseconds are not zero-padded, so 5 ms prints as ":5".
        return String.format("[%1$tF %1$tT:%2$d] [%3$s] [%4$s]  %5$s%n",
                record.getMillis(),
                record.getInstant().getNano() / 1_000_000,
                record.getLevel(),
                record.getLoggerName(),
                formatMessage(record));
    }
}
