package com.pririvo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mock behaviour abstraction
 */
public interface IMockService {

    /**
     * Parses forward data and mocks it
     * @param input APP stream
     * @param serverOutput DB stream
     * @param clientOutput APP stream that mocked answers go to
     * @param socketThreadId Id of the connection's thread
     * @throws IOException Fail to communicate with streams
     */
    void parseAndMockForwardData(InputStream input, OutputStream serverOutput, OutputStream clientOutput, long socketThreadId) throws IOException;

    /**
     * Parses backward data and mocks it
     * @param input DB stream
     * @param output APP stream
     * @param socketThreadId Id of the connection's thread
     * @throws IOException Fail to communicate with streams
     */
    void parseAndMockBackwardData(InputStream input, OutputStream output, long socketThreadId) throws IOException;
}
