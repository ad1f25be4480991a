/*
 * Checks the server process itself. The tests cover the -help output and proxying of psql and JDBC
 * to PostgreSQL, ended by a quit over the management port. They also check the fallback to
 * defaults when option values cannot be used.
 */
package com.pririvo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerIT {

    @Test
    void helpPrintsUsageAndExits() throws Exception {
        // Output is read to the end of the stream before waitFor, so the child cannot block on a
        // full pipe.
        Process process = new ProcessBuilder("java", "-jar", "target/flowixsql.jar", "-help").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        assertTrue(output.startsWith("Usage: java -jar flowixsql.jar [OPTION]..."), output);
        assertTrue(output.contains("-lp"), output);
    }

    @Test
    void psqlAndJdbcTalkToPostgresqlThroughTheProxyAndQStopsIt(@TempDir Path dir) throws Exception {
        try (FlowixServer server = FlowixServer.start(dir);
             FlowixServer.Management manage = server.manage()) {
            ProcessBuilder psql = new ProcessBuilder("psql", "-h", "localhost", "-p", String.valueOf(server.localPort),
                    "-U", FlowixServer.PG_USER, "-At", "-c", "select 1 + 1");
            // psql takes its password from PGPASSWORD, so it never prompts.
            psql.environment().put("PGPASSWORD", FlowixServer.PG_PASSWORD);
            Process process = psql.redirectErrorStream(true).start();
            // -At prints the bare value with no header or alignment, so the trimmed output is just
            // 2.
            assertEquals("2", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());

            try (Connection connection = server.connect(false);
                 ResultSet rs = connection.createStatement().executeQuery("select current_setting('port')")) {
                rs.next();
                // current_setting('port') is the port PostgreSQL itself listens on. 5432 shows the
                // JDBC query went through the proxy to the default target.
                assertEquals("5432", rs.getString(1));
            }

            manage.send('Q', "");
            assertEquals("Q1", manage.next("Q"));
            assertTrue(server.exited());
        }
    }

    @Test
    void badOptionValuesFallBackToDefaults(@TempDir Path dir) throws Exception {
        // an unreadable target port falls back to 5432, an unknown host to localhost, each with a log line
        try (FlowixServer server = FlowixServer.start(dir, "-tp=abc", "-ll=LOUD", "-th=bad_host");
             Connection connection = server.connect(false);
             ResultSet rs = connection.createStatement().executeQuery("select 1")) {
            assertTrue(rs.next());
        }
        // This is the file FlowixServer redirects output to, read after the try block has killed
        // the process.
        String log = Files.readString(dir.resolve("server.log"));
        assertTrue(log.contains("Unknown argument value abc. Default value 5432 will be used"), log);
        assertTrue(log.contains("Unknown host bad_host. The default value localhost will be used"), log);
        assertTrue(log.contains("Unknown log level LOUD"), log);
    }
}
