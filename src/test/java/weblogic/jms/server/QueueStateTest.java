/*
 * Checks per-consumer queue states and the Tx tables that stage state changes. openStore uses 2 Tx
 * tables and stores two messages on one topic. It queues first and second for consumer 5 and first
 * for consumer 6, all in state 0, and the tests then move states and read counts and messages
 * back. The collections HashSet is filled by messageConsumerIds and compared as a java.util.Set.
 */
package weblogic.jms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.JMSException;

import org.junit.Before;
import org.junit.Test;

import com.sun.java.util.collections.HashSet;

import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.TopicImpl;

public class QueueStateTest extends StoreTestSupport {
    JDBCStore store;
    MessageImpl first;
    MessageImpl second;

    @Before
    public void openStore() throws Exception {
        freshTables("", 2);
        store = open("jmsPool", null, 2);
        TopicImpl topic = new TopicImpl("t");
        store.storeDestination(topic);
        first = DestinationsMessagesTest.text(topic, "first");
        second = DestinationsMessagesTest.text(topic, "second");
        store.storeMessage(first);
        store.storeMessage(second);
        store.storeMessageQueue(5, first, 0);
        store.storeMessageQueue(5, second, 0);
        store.storeMessageQueue(6, first, 0);
    }

    @Test
    public void onlyTheHighestStateOfEachPairCounts() throws Exception {
        // With a null Tx table the change is added as a new row rather than updating the old one:
        // 3 rows become 4. Consumer 5 still counts one message in state 0 and one in state 2,
        // because for the pair (5, first) only the higher state counts.
        store.updateQueueState(5, first.getId(), 2, null);
        assertEquals(4, count("SELECT count(*) FROM JMSMessageQueue"));
        assertEquals(1, store.getMessagesCount(5, 0));
        assertEquals(1, store.getMessagesCount(5, 2));

        MessageQueue delivered = new MessageQueue();
        store.getMessages(5, 2, delivered);
        assertEquals(1, delivered.size());
        MessageImpl m = ((MessageWrapper) delivered.get(0)).message;
        assertEquals(first.getId(), m.getId());
        // The message read back in state 2 is flagged redelivered; the one in state 0 is not.
        assertTrue(m.getJMSRedelivered());
        MessageQueue pending = new MessageQueue();
        store.getMessages(5, 0, pending);
        assertEquals(second.getId(), ((MessageWrapper) pending.get(0)).message.getId());
        assertFalse(((MessageWrapper) pending.get(0)).message.getJMSRedelivered());
    }

    @Test
    public void consumerIdsOfAMessage() throws Exception {
        HashSet ids = new HashSet();
        // Moving to state 1 keeps the message's row for consumer 5, so its consumer ids are still
        // 5 and 6.
        store.updateQueueState(5, first.getId(), 1, null);
        store.messageConsumerIds(first.getId(), ids);
        // The HashSet extends java.util.HashSet, so equals compares contents with Set.of.
        assertEquals(java.util.Set.of(5, 6), ids);
    }

    @Test
    public void txTablesAreHandedOutFreedAndCommitted() throws Exception {
        // Reports the Tx table count given at open, here 2.
        assertEquals(2, store.getMaxDurableSubscribers());
        assertEquals("JMSMessageQueueTx0", store.allocateTxQueue());
        assertEquals("JMSMessageQueueTx1", store.allocateTxQueue());
        // Tx0 and Tx1 are both out, so a third request throws.
        try {
            store.allocateTxQueue();
            fail();
        } catch (JMSException e) {
            assertEquals("Too many Durable Subscriber Transactions", e.getMessage());
        }
        // Passing the main table's name is accepted without an error; freeing Tx0 makes it the
        // next table handed out.
        store.deallocateTxQueue("JMSMessageQueue");
        store.deallocateTxQueue("JMSMessageQueueTx0");
        assertEquals("JMSMessageQueueTx0", store.allocateTxQueue());
        try {
            // Any other name throws, and the message names the table.
            store.deallocateTxQueue("OtherTable");
            fail();
        } catch (JMSException e) {
            assertEquals("Invalid Tx table name: OtherTable", e.getMessage());
        }

        // Each Tx table stages one state-2 row, and neither counts until it is committed: consumer
        // 5 reads 0.
        store.updateQueueState(5, first.getId(), 2, "JMSMessageQueueTx0");
        store.updateQueueState(6, first.getId(), 2, "JMSMessageQueueTx1");
        assertEquals(0, store.getMessagesCount(5, 2));
        // commitQueueState moves Tx0's row into the main table and empties Tx0; flushTxTables then
        // does the same for Tx1, so consumer 6 counts 1.
        store.commitQueueState("JMSMessageQueueTx0");
        assertEquals(1, store.getMessagesCount(5, 2));
        assertEquals(0, count("SELECT count(*) FROM JMSMessageQueueTx0"));
        store.flushTxTables();
        assertEquals(0, count("SELECT count(*) FROM JMSMessageQueueTx1"));
        assertEquals(1, store.getMessagesCount(6, 2));
    }

    @Test
    public void withoutTxTablesTheMainTableServes() throws Exception {
        // With 0 Tx tables the max is 0, and allocation gives the main table both times with no
        // limit error.
        JDBCStore plain = open("jmsPool", null, 0);
        assertEquals(0, plain.getMaxDurableSubscribers());
        assertEquals("JMSMessageQueue", plain.allocateTxQueue());
        assertEquals("JMSMessageQueue", plain.allocateTxQueue());
        // Once Tx1 is dropped, a store opened with 2 Tx tables stays uninitialized.
        sql("DROP TABLE JMSMessageQueueTx1");
        assertFalse(open("jmsPool", null, 2).initialized());
    }
}
