/*
 * Checks one scavenger pass. triggerOnCases writes raw rows for each purge case and 250 state-0
 * messages, marks those 250 through setStable, runs trigger once and sums up what is left as one
 * string. The plain purge and the callable purge must both leave that same string. The @After
 * resets the static callable-purge switch so that it does not carry into other tests.
 */
package weblogic.jms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import weblogic.jms.common.MessageImpl;

/**
 * Drives trigger directly. initScavenger also schedules the store's own trigger, which first runs
 * a minute later: the suite has ended by then.
 */
public class ScavengerTest extends StoreTestSupport {
    /**
     * Of messages 1 to 8, only 4 and 8 are gone. Of the queue rows, 1/1/0, 1/2/0 and 2/4/3 are
     * gone. All 250 messages passed to setStable end in state 1.
     */
    static final String REMAINING = "queue rows [1/1/2, 1/3/0, 2/5/3, 3/6/0] messages [1, 2, 3, 5, 6, 7] stable 250";

    @After
    public void plainPurge() {
        JDBCStore.setUseCallablePurge(false);
    }

    /** Makes one case per purge rule and 250 messages for setStable, then triggers the store. */
    static String triggerOnCases() throws Exception {
        freshTables("", 0);
        // The timeToLive values are set around now in milliseconds: now - 1000 is already past,
        // and now + 600000 is ten minutes ahead.
        long now = System.currentTimeMillis();
        sql("INSERT INTO JMSDestination VALUES (1, 0, 'topic'), (2, 1, 'queue')",
            "INSERT INTO JMSMessage (messageId, timeToLive, destId, state) VALUES "
            + "(1, 0, 1, 0), (2, " + (now - 1000) + ", 1, 0), (3, " + (now + 600000) + ", 1, 0), (4, 0, 1, 1), "
            + "(5, 0, 1, 0), (6, 0, 1, 1), (7, 0, 2, 1), (8, " + (now - 1000) + ", 2, 1)",
            "INSERT INTO JMSMessage (messageId, timeToLive, destId, state) "
            + "SELECT id, 0, 2, 0 FROM generate_series(1000, 1249) id",
            "INSERT INTO JMSMessageQueue VALUES (1, 1, 0), (1, 1, 2), (1, 2, 0), (1, 3, 0), "
            + "(2, 4, 3), (2, 5, 3), (3, 6, 0)");
        JDBCStore store = open("jmsPool", null, 0);
        store.initScavenger();
        for (int id = 1000; id < 1250; id++) {
            MessageImpl m = new MessageImpl();
            m.setId(id);
            // Each setStable call gets a bare message with only its id set.
            store.setStable(m);
        }
        store.trigger(null);

        StringBuilder rows = new StringBuilder("queue rows [");
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            // string_agg with ORDER BY gives a fixed order, so the whole table compares as one
            // string.
            ResultSet rs = s.executeQuery("SELECT string_agg(consumerId || '/' || messageId || '/' || state, ', '"
                                          + " ORDER BY consumerId, messageId, state) FROM JMSMessageQueue");
            rs.next();
            rows.append(rs.getString(1)).append("] messages [");
            rs = s.executeQuery("SELECT string_agg(messageId::text, ', ' ORDER BY messageId) FROM JMSMessage"
                                + " WHERE messageId < 1000");
            rs.next();
            rows.append(rs.getString(1)).append("] stable ");
        }
        return rows.append(count("SELECT count(*) FROM JMSMessage WHERE messageId >= 1000 AND state = 1")).toString();
    }

    @Test
    public void triggerMarksStableMessagesAndPurges() throws Exception {
        assertEquals(REMAINING, triggerOnCases());
    }

    @Test
    public void callablePurgeKeepsTheSameRowsWithoutAnError() throws Exception {
        JDBCStore.setUseCallablePurge(true);
        String[] remaining = new String[1];
        // A one-element array lets the lambda hand out its result, since a lambda can only capture
        // effectively final locals.
        String log = logOf(() -> remaining[0] = triggerOnCases());
        assertEquals(REMAINING, remaining[0]);
        // The callable path must not log any exception either.
        assertFalse(log, log.contains("Exception"));
    }
}
