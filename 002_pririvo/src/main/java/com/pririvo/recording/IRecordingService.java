/*
 * Collects a connection's query text and its result parts, each keyed by the thread id that
 * identifies the connection, plus start, stop and a running check.
 */
package com.pririvo.recording;

import com.pririvo.data.MockField;

import java.util.List;

public interface IRecordingService {

    void queryParse(String queryString, long threadId);

    void rowDescription(MockField[] rowDescr, long threadId);

    void dataRow(List<String> row, long threadId);

    void commandComplete(String commandCompleteMessage, long threadId);

    void readyForQuery(char transactionIndicator, long threadId);

    void start();

    void stop();

    boolean isRunning();

}
