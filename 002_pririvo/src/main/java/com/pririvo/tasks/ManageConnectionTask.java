/*
 * Serves a management port one connection at a time. For each accepted socket it subscribes
 * event-bus handlers that push messages to that client, publishes ClientReadyEvent, and then hands
 * both streams to the receiver. The next accept happens only after receivedManageData returns.
 * Each outgoing message is a one-letter type plus data, terminated by "|". A QuitEvent clears the
 * running flag, so the loop exits after the current connection ends.
 */
package com.pririvo.tasks;

import com.pririvo.AppConfig;
import com.pririvo.AppConfigHolder;
import com.pririvo.Throwing;
import com.pririvo.events.ClientReadyEvent;
import com.pririvo.events.EventBus;
import com.pririvo.events.LoadedMockEvent;
import com.pririvo.events.MockErrorMessageEvent;
import com.pririvo.events.NotificationEvent;
import com.pririvo.events.QuitEvent;
import com.pririvo.manage.ManageReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class ManageConnectionTask implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(ManageConnectionTask.class.getName());

    /**
     * Volatile because it is cleared from an event-bus callback rather than from the accept loop.
     */
    private volatile boolean running = true;

    private final EventBus eventBus;
    private final ManageReceiver receiver;

    public ManageConnectionTask(EventBus eventBus) {
        this.eventBus = eventBus;
        this.receiver = new ManageReceiver(eventBus);
    }

    @Override
    public void run() {

        LOGGER.info("manage thread created");

        AppConfig appConfig = AppConfigHolder.getInstance().appConfig;

        try (ServerSocket serverManageSocket = new ServerSocket(appConfig.MANAGE_PORT())) {
            LOGGER.info("manage socket created");

            // Checked only between connections, so a quit takes effect once the current
            // connection's handling returns.
            while (running) {
                try (Socket manageSocket = serverManageSocket.accept()) {
                    try {
                        LOGGER.info("manage connection accepted");

                        LOGGER.info("manage thread created");
                        InputStream manageSocketInputStream = manageSocket.getInputStream();

                        OutputStream manageSocketOutputStream = manageSocket.getOutputStream();
                        // The quit reply "Q1|" is written before the streams are closed, so the
                        // client receives it first.
                        eventBus.subscribe(QuitEvent.class, Throwing.throwable(event -> {
                            running = false;
                            sendToClient(manageSocketOutputStream, "Q", "1");
                            manageSocketInputStream.close();
                            manageSocketOutputStream.close();
                        }));
                        // Each handler captures this connection's output stream, and subscriptions
                        // are added again for every accepted connection.
                        eventBus.subscribe(LoadedMockEvent.class, event -> sendToClient(manageSocketOutputStream, "L", event.serializedData()));
                        eventBus.subscribe(MockErrorMessageEvent.class, event -> sendToClient(manageSocketOutputStream, "E", event.serializedData()));
                        eventBus.subscribe(NotificationEvent.class, event -> sendToClient(manageSocketOutputStream, "N", event.serializedData()));
                        // published once this connection listens, so that it gets the loaded list
                        eventBus.publish(new ClientReadyEvent());

                        // Blocks this loop for the life of the connection, which is why only one
                        // management client is served at a time.
                        receiver.receivedManageData(manageSocketInputStream, manageSocketOutputStream);

                    } catch (IOException e) {
                        LOGGER.severe("manage connection failed");
                    }

                } catch (IOException e) {
                    LOGGER.severe("manage connection failed to close");
                }

            }
        } catch (IOException e) {
            LOGGER.severe("manage socket connection failed " + e);
        }
    }

    /**
     * Frames a message as type, data, then "|": type "L" with data "abc" is sent as "Labc|".
     */
    private void sendToClient(OutputStream toClient, String type, String data) {
        try {
            String message = type+data+"|";
            toClient.write(message.getBytes(StandardCharsets.UTF_8));
            LOGGER.info("Sent management message: " + message);
        } catch (NullPointerException | IOException ex) {
            LOGGER.warning("The backward management message was lost because the client did not connect.");
        }
    }
}
