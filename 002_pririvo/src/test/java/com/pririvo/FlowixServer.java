/*
 * Launches the packaged jar as a child process in a test's folder and waits until its log shows
 * the proxy socket is open. It sets up mock and trace folders there and two freshly chosen ports.
 * Tests then open JDBC connections through the proxy port and a Management client on the
 * management port. close kills the process.
 */
package com.pririvo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The server started as its users start it: java -jar target/flowixsql.jar, against PostgreSQL on localhost:5432.
 */
final class FlowixServer implements AutoCloseable {
    static final String PG_USER = "postgres";
    static final String PG_PASSWORD = "postgres";

    final Path mocks;
    final Path traces;
    final int localPort;
    final int managePort;
    final Process process;

    private FlowixServer(Path dir, String... options) throws Exception {
        this.mocks = Files.createDirectories(dir.resolve("mocks"));
        this.traces = dir.resolve("traces");
        this.localPort = freePort();
        this.managePort = freePort();
        // The options given to start are appended after the fixed ones, so a test can add flags
        // such as -filters or --disable-force-exit.
        List<String> command = new ArrayList<>(List.of("java", "-jar", Path.of("target/flowixsql.jar").toAbsolutePath().toString(),
                "-lp=" + localPort, "-mp=" + managePort, "--mock-path=" + mocks, "--trace-path=" + traces));
        command.addAll(List.of(options));
        Path log = dir.resolve("server.log");
        this.process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // logged once the proxy's port is open; a probe connection would keep a proxy thread waiting on PostgreSQL
        long deadline = System.currentTimeMillis() + 20_000;
        // Polls the shared log every 100 ms. It fails after 20 seconds, or as soon as the child
        // has died.
        while (!Files.readString(log).contains("SocketProxy]  socket created")) {
            if (System.currentTimeMillis() > deadline || !process.isAlive()) throw new IOException("the server did not start");
            Thread.sleep(100);
        }
    }

    static FlowixServer start(Path dir, String... options) throws Exception {
        return new FlowixServer(dir, options);
    }

    /**
     * Port 0 lets the OS pick any free port. The socket closes on return so the child process can
     * bind that number itself.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    Connection connect(boolean simpleProtocol) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", PG_USER);
        props.setProperty("password", PG_PASSWORD);
        if (simpleProtocol) props.setProperty("preferQueryMode", "simple");
        // The database, user and password are all postgres. simpleProtocol true makes the
        // PostgreSQL JDBC driver send plain query messages instead of parse, bind and execute.
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + localPort + "/postgres", props);
    }

    Management manage() throws IOException {
        return new Management(new Socket("localhost", managePort));
    }

    boolean exited() throws InterruptedException {
        // Returns true only if the process has ended within 10 seconds.
        return process.waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }

    /**
     * A client of the management port: a command is its letter plus a 4-byte length and the data;
     * answers are a letter and the data, ended by '|'.
     */
    static final class Management implements AutoCloseable {
        private final Socket socket;
        private final InputStream input;

        Management(Socket socket) throws IOException {
            this.socket = socket;
            // A 15-second read timeout makes next() throw instead of blocking a test forever when
            // an awaited answer never arrives.
            this.socket.setSoTimeout(15_000);
            this.input = socket.getInputStream();
        }

        void send(char command, String data) throws IOException {
            byte[] body = data.getBytes(StandardCharsets.UTF_8);
            // Five header bytes come before the body, so 'Q' with empty data is sent as the five
            // bytes Q 00 00 00 00.
            byte[] message = new byte[5 + body.length];
            message[0] = (byte) command;
            message[1] = (byte) (body.length >>> 24);
            message[2] = (byte) (body.length >>> 16);
            message[3] = (byte) (body.length >>> 8);
            message[4] = (byte) body.length;
            System.arraycopy(body, 0, message, 5, body.length);
            socket.getOutputStream().write(message);
        }

        String next() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // Reads byte by byte up to the '|' delimiter, which is left out of the returned text.
            while ((b = input.read()) != '|') {
                if (b == -1) throw new IOException("management connection closed");
                out.write(b);
            }
            return out.toString(StandardCharsets.UTF_8);
        }

        /** Skips messages until one starts with the prefix. */
        String next(String prefix) throws IOException {
            String message;
            do {
                // Messages read before the match are discarded, so a later call never sees them.
                message = next();
            } while (!message.startsWith(prefix));
            return message;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
