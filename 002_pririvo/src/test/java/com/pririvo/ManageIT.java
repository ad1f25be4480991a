/*
 * Runs a live server to check its management port. The tests switch a mock off and on, apply files
 * added, changed and removed in the mock folder, and end the server through a TLS client or a quit
 * command. Answers are picked by their first letter: L lists loaded mock ids, E reports validation
 * errors, N is a notification and Q answers a quit. The tests poll wherever the server reacts on
 * its own time.
 */
package com.pririvo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManageIT {
    private static final String ID = "66666666-6666-6666-6666-666666666666";

    /**
     * Builds a one-element YAML mock list with the given id and condition, a single field n, and
     * rows read from n.csv in the same folder.
     */
    private static String mock(String id, String condition) {
        return """
                - id: %s
                  condition: %s
                  transactionState: I
                  status: SELECT 1
                  fields:
                  - name: n
                    values: [0, 1, 23, 4, -1, 0]
                  csvFile: n.csv
                """.formatted(id, condition);
    }

    private static int query(Statement statement, String sql) throws SQLException {
        try (ResultSet rs = statement.executeQuery(sql)) {
            // Returns the first column of the first row. The tests use it to tell a mock (CSV
            // values 100, 200) from PostgreSQL, which answers select 1 as n with 1.
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void excludeAndIncludeSwitchMocksOffAndOn(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("mocks"));
        Files.writeString(dir.resolve("mocks/n.yaml"), mock(ID, "select 1 as n"));
        Files.writeString(dir.resolve("mocks/n.csv"), "n\n100\n");
        try (FlowixServer server = FlowixServer.start(dir);
             FlowixServer.Management manage = server.manage();
             Connection connection = server.connect(true);
             Statement statement = connection.createStatement()) {
            assertEquals("L[\"" + ID + "\"]", manage.next("L"));
            assertEquals(100, query(statement, "select 1 as n"));

            manage.send('E', "[\"" + ID + "\"]");
            // No answer to E is awaited, so a fixed pause lets the server apply it before the
            // query shows PostgreSQL's 1.
            Thread.sleep(500);
            assertEquals(1, query(statement, "select 1 as n"));

            // Re-inclusion is confirmed by a new L message that lists the id again.
            manage.send('I', "[\"" + ID + "\"]");
            assertEquals("L[\"" + ID + "\"]", manage.next("L"));
            assertEquals(100, query(statement, "select 1 as n"));
        }
    }

    @Test
    void mockFolderChangesAreAppliedAndReported(@TempDir Path dir) throws Exception {
        try (FlowixServer server = FlowixServer.start(dir);
             FlowixServer.Management manage = server.manage();
             Connection connection = server.connect(true);
             Statement statement = connection.createStatement()) {
            assertEquals("L[]", manage.next("L"));

            // added: CSV first, then the YAML that uses it
            Files.writeString(server.mocks.resolve("n.csv"), "n\n100\n");
            Files.writeString(server.mocks.resolve("n.yaml"), mock(ID, "select 1 as n"));
            // The prefix L[" skips empty lists and waits for one that holds an id.
            assertEquals("L[\"" + ID + "\"]", manage.next("L[\""));
            assertEquals(100, query(statement, "select 1 as n"));

            // changed CSV
            Files.writeString(server.mocks.resolve("n.csv"), "n\n200\n");
            // A CSV change brings no awaited message, so the query is retried every 500 ms for up
            // to 15 seconds until it returns 200.
            long deadline = System.currentTimeMillis() + 15_000;
            while (query(statement, "select 1 as n") != 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            assertEquals(200, query(statement, "select 1 as n"));

            // a second mock matching the same query sends a notification
            Files.createDirectories(server.mocks.resolve("sub"));
            Files.writeString(server.mocks.resolve("sub/n.csv"), "n\n300\n");
            // Its condition select 1 differs from the query text select 1 as n, yet the
            // notification below expects both mocks to match that query.
            Files.writeString(server.mocks.resolve("sub/same.yaml"), mock("77777777-7777-7777-7777-777777777777", "select 1"));
            // Drops one non-empty list, then reads L messages until one includes the new id.
            manage.next("L[\"");
            while (!manage.next("L").contains("77777777")) {
                Thread.sleep(100);
            }
            query(statement, "select 1 as n");
            String notification = manage.next("N");
            assertTrue(notification.startsWith("NNQuery 'select 1 as n' matches more than one mock"), notification);

            // a mock that fails validation is reported with its errors
            Files.writeString(server.mocks.resolve("bad.yaml"), mock("88888888-8888-8888-8888-888888888888", "select 2").replace("n.csv", "missing.csv"));
            // The missing CSV makes this mock fail validation. The E message starts with its id,
            // followed by the first error text.
            String error = manage.next("E");
            assertTrue(error.startsWith("E[\"88888888-8888-8888-8888-888888888888\",\"CSV rows not found."), error);

            // removed
            Files.delete(server.mocks.resolve("n.yaml"));
            Files.delete(server.mocks.resolve("sub/same.yaml"));
            String loaded;
            // Loops until a list without either removed id arrives. After that, the query reaches
            // PostgreSQL and gets 1.
            do {
                loaded = manage.next("L");
            } while (loaded.contains(ID) || loaded.contains("77777777"));
            assertEquals(1, query(statement, "select 1 as n"));
        }
    }

    @Test
    void aTlsClientStopsTheServerWithAnErrorNotification(@TempDir Path dir) throws Exception {
        try (FlowixServer server = FlowixServer.start(dir);
             FlowixServer.Management manage = server.manage();
             Socket tls = new Socket("localhost", server.localPort)) {
            manage.next("L");
            OutputStream out = tls.getOutputStream();
            // No reply is read on this socket. The outcome is checked only through management
            // messages and the process exit.
            out.write(new byte[]{0x16, 0x03, 0x01, 0x00, 0x05, 0x01, 0x00, 0x00, 0x01, 0x00});
            out.flush();
            assertEquals("NETlS was detected. Flowixsql server does not support TLS", manage.next("N"));
            // After the notification, the server reports Q1 and its process ends without any quit
            // command being sent.
            assertEquals("Q1", manage.next("Q"));
            assertTrue(server.exited());
        }
    }

    @Test
    void quitWithDisableForceExitAnswersAndClosesTheProxyPort(@TempDir Path dir) throws Exception {
        try (FlowixServer server = FlowixServer.start(dir, "--disable-force-exit=true");
             FlowixServer.Management manage = server.manage()) {
            manage.next("L");
            manage.send('Q', "");
            assertEquals("Q1", manage.next("Q"));
            // no System.exit: the proxy's threads end and the JVM stops by itself
            assertTrue(server.exited());
            // Once the process has exited, nothing listens on the proxy port, so opening a JDBC
            // connection throws SQLException.
            assertThrows(SQLException.class, () -> server.connect(true).close());
        }
    }
}
