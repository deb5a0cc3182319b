/*
 * Checks that the table prefix reaches every table the store touches, including a prefix with a
 * schema before a dot. Counter rows found under another prefix are taken over: the first
 * destination and message ids become their old values, 7 and 5001. init on a schema without tables
 * fails with "Unsupported DBMS" and leaves the store uninitialized.
 */
package weblogic.jms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.JMSException;

import org.junit.Test;

import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.QueueImpl;

public class PrefixTest extends StoreTestSupport {
    /** Opens a store with the prefix and 2 Tx tables and runs a message through a Tx table. */
    static JDBCStore useStore(String prefix) throws Exception {
        JDBCStore store = open("jmsPool", prefix, 2);
        assertTrue(store.initialized());
        QueueImpl queue = new QueueImpl("q");
        store.storeDestination(queue);
        MessageImpl message = DestinationsMessagesTest.text(queue, "m");
        store.storeMessage(message);
        // Queues the message for consumer 4 in state 0 in the prefixed main table.
        store.storeMessageQueue(4, message, 0);
        // With 2 Tx tables, the first one handed out is Tx0, with the prefix in front of its name.
        String tx = store.allocateTxQueue();
        assertEquals(prefix + "JMSMessageQueueTx0", tx);
        // The state-2 row is staged in the Tx table and counts for consumer 4 only after
        // commitQueueState.
        store.updateQueueState(4, message.getId(), 2, tx);
        store.commitQueueState(tx);
        assertEquals(1, store.getMessagesCount(4, 2));
        assertEquals(1, count("SELECT count(*) FROM " + prefix + "JMSDestination WHERE destName = 'q'"));
        return store;
    }

    @Test
    public void tablePrefixAndRenamedCounters() throws Exception {
        freshTables("p_", 2);
        sql("INSERT INTO p_JMSTableId VALUES ('old_JMSDestination', 7), ('old_JMSConsumer', 3), "
            + "('old_JMSMessage', 5001), ('old_JMSVersion', 500)");
        JDBCStore store = useStore("p_");
        // A row for consumer 9 is inserted straight into the table; showConsumerQueue(4) must list
        // consumer 4's row and not this one.
        sql("INSERT INTO p_JMSMessageQueue VALUES (9, 1, 0)");
        String queue = logOf(() -> store.showConsumerQueue(4));
        // Rows begin after a newline with the consumer id and a tab, so "\n4\t" matches consumer
        // 4's row but not, say, consumer 14's.
        assertTrue(queue, queue.contains("\n4\t") && !queue.contains("\n9\t"));
        // In LIKE the backslash makes the underscore literal; without it, "_" matches any single
        // character.
        assertEquals(4, count("SELECT count(*) FROM p_JMSTableId WHERE tableName LIKE 'p\\_%'"));
        assertEquals(1, count("SELECT count(*) FROM p_JMSDestination WHERE destId = 7"));
        assertEquals(1, count("SELECT count(*) FROM p_JMSMessage WHERE messageId = 5001"));
    }

    @Test
    public void schemaPrefix() throws Exception {
        freshTables("app.jms_", 2);
        useStore("app.jms_");
    }

    @Test
    public void initWithoutTablesAnswersUnsupportedDbms() throws Exception {
        sql("DROP SCHEMA IF EXISTS empty CASCADE", "CREATE SCHEMA empty");
        // "empty." points the store at a schema that holds none of its tables.
        JDBCStore store = open("jmsPool", "empty.", 0);
        try {
            store.init();
            fail();
        } catch (JMSException e) {
            assertEquals("Unsupported DBMS", e.getMessage());
        }
        assertFalse(store.initialized());
    }
}
