/*
 * Proxies one client connection. It opens a socket to the configured target, then runs two threads
 * that pass bytes through the mock service, one per direction, and waits for both to finish.
 * Closing the try-with-resources streams and, finally, the client socket ends the connection.
 */
package com.pririvo.tasks;

import com.pririvo.AppConfig;
import com.pririvo.AppConfigHolder;
import com.pririvo.IMockService;
import com.pririvo.Throwing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

public class ProxyThread extends Thread {

    private final Socket clientSocket;
    private final IMockService mockService;

    private static final Logger LOGGER = Logger.getLogger(ProxyThread.class.getName());

    public ProxyThread(Socket clientSocket, IMockService mockService) {
        this.clientSocket = clientSocket;
        this.mockService = mockService;
        setName("ProxyThread");
    }

    @Override
    public void run() {

        AppConfig appConfig = AppConfigHolder.getInstance().appConfig;

        try(Socket serverSocket = new Socket(appConfig.TARGET_HOST(), appConfig.TARGET_PORT());
            InputStream clientInput = clientSocket.getInputStream();
            OutputStream clientOutput = clientSocket.getOutputStream();

            InputStream serverInput = serverSocket.getInputStream();
            OutputStream serverOutput = serverSocket.getOutputStream()) {

            // This thread's id is passed to both directions, so the forward and backward handling
            // of one connection share a single key.
            long socketThreadId = Thread.currentThread().getId();
            LOGGER.info("new socket connection created, thread: " + socketThreadId);

            // The client output goes to the forward pump as well, so mocked replies can be written
            // to the client without going to the server.
            Thread clientToServer = new Thread(Throwing.throwable(() ->
                    mockService.parseAndMockForwardData(clientInput, serverOutput, clientOutput, socketThreadId)), "ClientToServer" + socketThreadId);

            Thread serverToClient = new Thread(Throwing.throwable(() ->
                    mockService.parseAndMockBackwardData(serverInput, clientOutput, socketThreadId)), "ServerToClient" + socketThreadId);

            clientToServer.start();
            serverToClient.start();

            // Joining both threads keeps the sockets and streams open until each direction
            // finishes; returning earlier would close them under the running pumps.
            clientToServer.join();
            serverToClient.join();

        } catch (IOException | InterruptedException e) {
            LOGGER.severe("socket connection failed");
        } finally {
            try {
                // The client socket is not a try resource, so it is closed here even when
                // connecting to the target fails.
                clientSocket.close();
            } catch (IOException e) {
                LOGGER.severe("socket connection failed to close");
            }
        }

    }
}
