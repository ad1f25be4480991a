/*
 * Shares one server and one management client across all tests; the server starts with USERS,
 * BROKEN and users.csv in its mock folder. The tests check the rows, column names, types and
 * command tags that mocks return over the simple and extended protocols. They also cover a mock
 * whose transactionState E ends in an error, and unmatched queries passing to PostgreSQL in full.
 * Finally, a mock failing validation must be reported and not applied.
 */
package com.pririvo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MockIT {
    // none of these tables exist in PostgreSQL: an answer can only come from a mock
    private static final String USERS = """
            - id: 11111111-1111-1111-1111-111111111111
              condition: select * from flowix_users
              transactionState: I
              status: SELECT 2
              fields:
              - name: id
                values: [0, 1, 23, 4, -1, 0]
              - name: name
                values: [0, 2, 25, -1, -1, 0]
              csvFile: users.csv
            - id: 22222222-2222-2222-2222-222222222222
              condition: select * from flowix_empty
              transactionState: I
              status: SELECT 0
              fields:
              - name: id
                values: [0, 1, 23, 4, -1, 0]
            - id: 33333333-3333-3333-3333-333333333333
              condition: update flowix_users
              transactionState: I
              status: UPDATE 3
            - id: 44444444-4444-4444-4444-444444444444
              condition: delete from flowix_users
              transactionState: E
              status: DELETE 0
            - id: 66666666-6666-6666-6666-666666666666
              condition: select * from flowix_orders
              transactionState: I
              status: SELECT 0
              fields:
              - name: id
                values: [0, 1, 23, 4, -1, 0]
              - name: name
                values: [0, 2, 25, -1, -1, 0]
              csvFile: users.csv
            """;
    // its fields and CSV columns disagree
    private static final String BROKEN = """
            - id: 55555555-5555-5555-5555-555555555555
              condition: select * from flowix_broken
              transactionState: I
              status: SELECT 1
              fields:
              - name: other
                values: [0, 1, 23, 4, -1, 0]
              csvFile: users.csv
            """;

    @TempDir
    static Path dir;
    static FlowixServer server;
    /**
     * The validation test replaces this client with a new one, and stop closes whichever client is
     * current.
     */
    static FlowixServer.Management manage;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("mocks"));
        Files.writeString(dir.resolve("mocks/users.yaml"), USERS);
        Files.writeString(dir.resolve("mocks/broken.yaml"), BROKEN);
        // Three mocks use this file. Its header row id,name gives the column names that each
        // mock's fields must match.
        Files.writeString(dir.resolve("mocks/users.csv"), "id,name\n1,alice\n2,bob\n");
        server = FlowixServer.start(dir);
        manage = server.manage();
    }

    @AfterAll
    static void stop() throws Exception {
        manage.close();
        server.close();
    }

    @Test
    void simpleProtocolGetsTheMockedRowsColumnsTypesAndTag() throws Exception {
        try (Connection connection = server.connect(true); Statement statement = connection.createStatement()) {
            assertTrue(statement.execute("select * from flowix_users"));
            ResultSet rs = statement.getResultSet();
            assertEquals("id", rs.getMetaData().getColumnName(1));
            // The column types are the ones declared in the mock's fields, not anything read from
            // PostgreSQL.
            assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
            assertEquals("name", rs.getMetaData().getColumnName(2));
            assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("id"));
            assertEquals("alice", rs.getString("name"));
            assertTrue(rs.next());
            assertEquals("bob", rs.getString("name"));
            assertFalse(rs.next());
            // the connection goes on with PostgreSQL afterwards
            ResultSet real = statement.executeQuery("select 40 + 2");
            real.next();
            assertEquals(42, real.getInt(1));
        }
    }

    @Test
    void extendedProtocolGetsTheSameRows() throws Exception {
        // With connect(false), the driver uses parse, bind and execute, and still gets the same
        // two CSV rows.
        try (Connection connection = server.connect(false);
             PreparedStatement statement = connection.prepareStatement("select * from flowix_users");
             ResultSet rs = statement.executeQuery()) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertTrue(rs.next());
            assertEquals("bob", rs.getString(2));
            assertFalse(rs.next());
        }
    }

    @Test
    void selectZeroNonSelectTagsAndErrorState() throws Exception {
        try (Connection connection = server.connect(true); Statement statement = connection.createStatement()) {
            // flowix_empty declares a field but no csvFile, so it returns its column with no rows.
            ResultSet empty = statement.executeQuery("select * from flowix_empty");
            assertEquals("id", empty.getMetaData().getColumnName(1));
            assertFalse(empty.next());
            // a SELECT 0 status, as the plugin's editor writes it, still answers with the rows of its CSV
            ResultSet rows = statement.executeQuery("select * from flowix_orders");
            assertTrue(rows.next());
            assertTrue(rows.next());
            assertEquals("bob", rows.getString("name"));
            assertFalse(rows.next());

            // The update mock has no fields. executeUpdate returns 3, the count in its status
            // UPDATE 3.
            assertEquals(3, statement.executeUpdate("update flowix_users set name = 'x'"));

            // This mock has transactionState E, and the driver raises an error carrying the mock's
            // message and SQL state 42601.
            SQLException error = assertThrows(SQLException.class, () -> statement.execute("delete from flowix_users"));
            assertTrue(error.getMessage().contains("This exception was triggered by a mock"), error.getMessage());
            assertEquals("42601", error.getSQLState());
        }
    }

    @Test
    void unmatchedQueriesComeFromPostgresqlWhole() throws Exception {
        try (Connection connection = server.connect(true); Statement statement = connection.createStatement()) {
            // Builds 300000 rows of up to 104 characters each. For g = 300000, g % 50 is 0, so the
            // last row is just 300000. Counting every row and checking the last one shows the
            // proxy forwards a large result whole and in order.
            ResultSet rs = statement.executeQuery("select repeat('ab', g % 50) || g from generate_series(1,300000) g");
            int rows = 0;
            String last = null;
            while (rs.next()) {
                rows++;
                last = rs.getString(1);
            }
            assertEquals(300000, rows);
            assertEquals("300000", last);
        }
    }

    @Test
    void aMockWhoseFieldsAndCsvDisagreeIsNotAppliedAndItsErrorsAreSent() throws Exception {
        // a client that connects gets the loaded list, and the errors of the mock that failed validation
        manage.close();
        manage = server.manage();
        // This expects E before the next L, because next("E") discards anything before it and
        // next("L") then needs a list still to come.
        String error = manage.next("E");
        assertTrue(error.startsWith("E[\"55555555-5555-5555-5555-555555555555\""), error);
        assertTrue(error.contains("Field 'other' not found in file 'users.csv'"), error);
        assertFalse(manage.next("L").contains("55555555"));
        try (Connection connection = server.connect(true); Statement statement = connection.createStatement()) {
            SQLException fromPostgres = assertThrows(SQLException.class, () -> statement.executeQuery("select * from flowix_broken"));
            // 42P01 is PostgreSQL's undefined-table state, which shows the query reached the
            // database and not the broken mock.
            assertEquals("42P01", fromPostgres.getSQLState());
        }
    }
}
