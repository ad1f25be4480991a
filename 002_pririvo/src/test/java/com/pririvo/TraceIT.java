/*
 * Turns recording on with the management command L and off with l, then checks the YAML trace and
 * its CSV written in a connection_ folder under the trace folder. Copying that trace into the mock
 * folder with a changed CSV makes it answer the same query. The second test checks which queries
 * -filters lets through.
 */
package com.pririvo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceIT {

    private static List<Path> files(Path dir, String suffix) throws Exception {
        // A missing folder gives an empty list instead of the exception Files.walk would throw.
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> walk = Files.walk(dir)) {
            // Sorting makes get(0) pick the same file on every run when several match.
            return walk.filter(p -> p.toString().endsWith(suffix)).sorted().toList();
        }
    }

    @Test
    void tracedQueryIsWrittenAndAnswersAsAMockFromTheMockFolder(@TempDir Path dir) throws Exception {
        try (FlowixServer server = FlowixServer.start(dir);
             FlowixServer.Management manage = server.manage();
             Connection connection = server.connect(true);
             Statement statement = connection.createStatement()) {
            assertEquals("L[]", manage.next("L"));
            manage.send('L', "");
            // No answer to L is awaited, so the pause lets recording start before the traced
            // queries run.
            Thread.sleep(500);
            // The trace must not contain this SET, nor the query sent after l.
            statement.execute("SET application_name = 'traced'");
            statement.executeQuery("select 42 as answer, 'hi' as greeting").close();
            manage.send('l', "");
            Thread.sleep(500);
            statement.executeQuery("select 'after stop'").close();

            List<Path> yamls = files(server.traces, ".yaml");
            assertEquals(1, yamls.size(), yamls.toString());
            Path yaml = yamls.get(0);
            assertTrue(yaml.getParent().getFileName().toString().startsWith("connection_"));
            // The YAML name is eight digits, an underscore and six digits.
            assertTrue(yaml.getFileName().toString().matches("\\d{8}_\\d{6}\\.yaml"), yaml.toString());
            String trace = Files.readString(yaml);
            assertTrue(trace.contains("condition: \"select 42 as answer, 'hi' as greeting\"\n"), trace);
            assertTrue(trace.contains("status: \"SELECT 1\""), trace);
            assertTrue(trace.contains("transactionState: \"I\""), trace);
            assertFalse(trace.contains("application_name"), trace);
            assertFalse(trace.contains("after stop"), trace);
            // The CSV name is the whole YAML name plus _1.csv, for example
            // 12345678_123456.yaml_1.csv.
            Path csv = yaml.resolveSibling(yaml.getFileName() + "_1.csv");
            assertEquals("answer,greeting\n42,hi\n", Files.readString(csv));

            // the trace put into the mock folder answers the same query; the changed CSV shows it is the mock
            Files.writeString(server.mocks.resolve(csv.getFileName()), "answer,greeting\n43,mocked\n");
            Files.copy(yaml, server.mocks.resolve(yaml.getFileName()));
            String loaded;
            // Waits for the first non-empty loaded list, which shows the copied trace has been
            // picked up.
            do {
                loaded = manage.next("L");
            } while (loaded.equals("L[]"));
            ResultSet rs = statement.executeQuery("select 42 as answer, 'hi' as greeting");
            rs.next();
            assertEquals(43, rs.getInt("answer"));
            assertEquals("mocked", rs.getString("greeting"));
        }
    }

    @Test
    void filtersLimitWhatIsRecorded(@TempDir Path dir) throws Exception {
        // By the assertions below, a query is recorded when its text contains a filter word in any
        // letter case. So WANTED and unwanted_not are kept, and skipped is not.
        try (FlowixServer server = FlowixServer.start(dir, "-filters=wanted,other");
             FlowixServer.Management manage = server.manage();
             Connection connection = server.connect(true);
             Statement statement = connection.createStatement()) {
            manage.next("L");
            manage.send('L', "");
            Thread.sleep(500);
            statement.executeQuery("select 1 as unwanted_not").close();
            statement.executeQuery("select 2 as skipped").close();
            statement.executeQuery("select 3 as WANTED").close();
            // The pause gives the server time to write the trace before the test reads it.
            Thread.sleep(300);
            String trace = Files.readString(files(server.traces, ".yaml").get(0));
            assertTrue(trace.contains("select 3 as WANTED"), trace);
            assertTrue(trace.contains("unwanted_not"), trace);
            assertFalse(trace.contains("skipped"), trace);
        }
    }
}
