/*
 * Starts the proxy: after loading logging settings and parsing arguments, it prints help and
 * returns when asked, or else builds the configuration, applies the log level and wires mock rule,
 * recording and mock services around one shared event bus. A three-thread scheduled pool runs the
 * management connection task, the periodic mock directory watcher and the shutdown routine. The
 * accept loop hands each client socket to its own ProxyThread with the shared mock service. A
 * QuitEvent runs stopServer, which clears the running flag and closes the server socket, ending
 * the loop through a SocketException.
 */
package com.pririvo;

import com.pririvo.events.AsyncEventBus;
import com.pririvo.events.ManageCommandEvent;
import com.pririvo.events.QuitEvent;
import com.pririvo.manage.CommandHandler;
import com.pririvo.postgresql.PgMockService;
import com.pririvo.postgresql.PgRecordingService;
import com.pririvo.tasks.DirWatcherTask;
import com.pririvo.tasks.ManageConnectionTask;
import com.pririvo.tasks.ProxyThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class SocketProxy {

    private static final Logger LOGGER = Logger.getLogger(SocketProxy.class.getName());

    private static final long MOCK_DIR_WATCHER_DELAY = 2;
    private static final long MOCK_DIR_WATCHER_STARTUP = 5;

    /**
     * Written by stopServer on a pool thread and read by the accept loop, so volatile makes the
     * change visible across threads.
     */
    private volatile boolean running = true;

    public void start(String[] args) throws IOException {
        LogManager.getLogManager().readConfiguration(SocketProxy.class.getResourceAsStream("/logging.properties"));
        ArgParser argParser = new ArgParser(args);
        if (argParser.containsHelp()) {
            System.out.println(Constants.HELP_MESSAGE);
            return;
        }

        AppConfig appConfig = AppConfigHolder.getInstance(argParser).appConfig;
        Path mockPath = Paths.get(appConfig.MOCK_PATH());
        Path logPath = Paths.get(appConfig.LOG_PATH());

        Level logLevel = appConfig.LOG_LEVEL();
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        rootLogger.setLevel(logLevel);

        // Handlers filter by their own level, so each root handler is set too; otherwise records
        // at the new root level could still be dropped.
        for (Handler handler : rootLogger.getHandlers()) {
            handler.setLevel(logLevel);
        }

        ScheduledExecutorService taskService = Executors.newScheduledThreadPool(3);
        // one daemon thread delivers the events in the order they were published, so that a message
        // published before a QuitEvent reaches the management client before the quit closes its connection
        AsyncEventBus eventBus = new AsyncEventBus(Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "EventBus");
            thread.setDaemon(true);
            return thread;
        }));

        ManageConnectionTask manageConnectionTask = new ManageConnectionTask(eventBus);
        taskService.execute(manageConnectionTask);

        MockRuleService mockRuleService = new MockRuleService(mockPath, eventBus);
        mockRuleService.loadMockRules();

        PgRecordingService recordingService = new PgRecordingService(mockRuleService, appConfig.FILTERS(), logPath, eventBus);
        IMockService mockService = new PgMockService(mockRuleService, recordingService, eventBus);

        DirWatcherTask dirWatcherTask = new DirWatcherTask(mockPath, eventBus);
        // First run after five seconds, then two seconds after each run finishes, since a fixed
        // delay counts from the end of the previous run.
        taskService.scheduleWithFixedDelay(dirWatcherTask, MOCK_DIR_WATCHER_STARTUP, MOCK_DIR_WATCHER_DELAY, TimeUnit.SECONDS);

        LOGGER.info(String.format("Starting proxy. %s", appConfig));
        try (ServerSocket serverSocket = new ServerSocket(appConfig.LOCAL_PORT())) {
            // Stopping runs on the task pool rather than on the single event delivery thread, so
            // its one-second wait does not hold up other events; forced exit is on unless
            // DISABLE_FORCE_EXIT is set.
            eventBus.subscribe(QuitEvent.class, e -> taskService.execute(() -> stopServer(taskService, serverSocket, !appConfig.DISABLE_FORCE_EXIT())));

            CommandHandler commandTask = new CommandHandler(eventBus);
            eventBus.subscribe(ManageCommandEvent.class, e -> commandTask.handle(e.manageCommand()));

            LOGGER.info("socket created");
            // The flag is only checked after accept returns, so closing the server socket is what
            // unblocks a waiting loop.
            while (running) {
                Socket clientSocket = serverSocket.accept();
                // Disables Nagle's algorithm so small protocol messages are sent at once instead
                // of being batched.
                clientSocket.setTcpNoDelay(true);

                new ProxyThread(clientSocket, mockService).start();
            }
        } catch (SocketException e) {
            LOGGER.severe("socket connection closed");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "socket connection failed", e);
        }
    }


    private void stopServer(ScheduledExecutorService taskService, ServerSocket serverSocket, boolean forceExit) {
        running = false;
        try {
            LOGGER.info("Server stopping...");
            taskService.awaitTermination(1, TimeUnit.SECONDS);
            taskService.shutdown();
            serverSocket.close();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs even when closing fails, so with force exit on the JVM ends despite the
            // rethrown exception and any client threads still open.
            if (forceExit) {
                System.exit(0);
            }
        }
    }
}
