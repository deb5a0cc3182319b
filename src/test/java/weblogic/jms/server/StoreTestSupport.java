/*
 * Shared helpers for the store tests. sql and count open a new JDBC connection to URL on each
 * call. freshTables lays down the schema and the tables a test needs, and open builds a JDBCStore
 * from a pool name, a prefix and a Tx table count. logOf captures what an action prints. The
 * static block sets the pool property so that the JdbcServices and the pool driver find jmsPool.
 */
package weblogic.jms.server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;

import weblogic.jdbc.common.JdbcServices;

/** Opens stores as the host does, on PostgreSQL tables that each test empties first. */
abstract class StoreTestSupport {
    /**
     * Taken from the system property if it is set, otherwise a local PostgreSQL URL; the static
     * block writes it back, so the property always holds.
     */
    static final String URL = System.getProperty("jdbc.pool.jmsPool",
                                                 "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
    static final String[] TABLES = {"JMSDestination", "JMSConsumer", "JMSMessage", "JMSMessageQueue", "JMSTableId"};

    static {
        System.setProperty("jdbc.pool.jmsPool", URL);
    }

    static void sql(String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            for (String statement : statements) s.execute(statement);
        }
    }

    static long count(String query) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(query)) {
            // Reads the first column of the first row only, so the query must return at least one
            // row, as count(*) does.
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Applies the schema, makes the prefixed tables and txTables Tx tables, and empties them. */
    static void freshTables(String prefix, int txTables) throws Exception {
        sql(new String(StoreTestSupport.class.getResourceAsStream("/weblogic/jms/ddl/jms_postgresql.ddl")
                       .readAllBytes(), StandardCharsets.UTF_8));
        // For a prefix such as "app.jms_", the schema before the dot (app) is created, and the
        // tables become app.jms_JMSDestination and so on.
        if (prefix.contains(".")) sql("CREATE SCHEMA IF NOT EXISTS " + prefix.substring(0, prefix.indexOf('.')));
        for (String table : TABLES) {
            // LIKE copies the columns of the plain table the DDL made; TRUNCATE empties the table
            // whether it is new or left from an earlier test.
            sql("CREATE TABLE IF NOT EXISTS " + prefix + table + " (LIKE " + table + ")",
                "TRUNCATE " + prefix + table);
        }
        // Handles three Tx slots: the first txTables are made and emptied, the rest dropped. For
        // example, 2 keeps Tx0 and Tx1 and drops Tx2.
        for (int i = 0; i < 3; i++) {
            String tx = prefix + "JMSMessageQueueTx" + i;
            sql(i < txTables ? "CREATE TABLE IF NOT EXISTS " + tx + " (LIKE JMSMessageQueue)" : "DROP TABLE IF EXISTS " + tx);
            if (i < txTables) sql("TRUNCATE " + tx);
        }
    }

    /** Leaves the schema's own tables empty for the example. */
    @AfterClass
    public static void emptyTables() throws SQLException {
        // Empties only the unprefixed tables; prefixed ones are left as they are.
        for (String table : TABLES) sql("TRUNCATE " + table);
    }

    static JDBCStore open(String pool, String prefix, int txTables) throws Exception {
        Properties params = new Properties();
        params.put("jmsPoolName", pool);
        if (prefix != null) params.put("jmsTablePrefix", prefix);
        return new JDBCStore(new JdbcServices(), txTables, params);
    }

    interface Action { void run() throws Exception; }

    /** What the action logs through JMSManager. */
    static String logOf(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // With autoflush, each println reaches the buffer at once.
        System.setOut(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action does not leave System.out captured.
            System.setOut(out);
        }
        // Echoes the captured text to the real output so that it still shows in the test log.
        System.out.print(log);
        return log.toString();
    }
}
