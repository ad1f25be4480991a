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
     * @param toApp APP stream
     * @param toServer DB stream
     * @param toApp2 Optional second app stream
     * @param msgLen Length of message
     * @throws IOException Fail to communicate with streams
     */
    void parseAndMockForwardData(InputStream toApp, OutputStream toServer, OutputStream toApp2, long msgLen) throws IOException;

    /**
     * Parses backward data and mocks it
     * @param toApp APP stream
     * @param toDB DB stream
     * @param msgLen Length of message
     * @throws IOException Fail to communicate with streams
     */
    void parseAndMockBackwardData(InputStream toApp, OutputStream toDB, long msgLen) throws IOException;
}
