/*
 * Checks destinations, durable subscribers and messages against the real tables. Before each test,
 * openStore empties the unprefixed tables with no Tx tables and stores the topic "prices" and the
 * queue "orders", so both already carry ids. The helpers text and bodies, which other tests reuse,
 * build a text message bound to a destination and turn a MessageQueue of wrappers into a list of
 * bodies.
 */
package weblogic.jms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.StreamMessage;

import org.junit.Before;
import org.junit.Test;

import weblogic.jms.common.BytesMessageImpl;
import weblogic.jms.common.DestinationImpl;
import weblogic.jms.common.MapMessageImpl;
import weblogic.jms.common.MessageImpl;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.ObjectMessageImpl;
import weblogic.jms.common.QueueImpl;
import weblogic.jms.common.StreamMessageImpl;
import weblogic.jms.common.TextMessageImpl;
import weblogic.jms.common.TopicImpl;

public class DestinationsMessagesTest extends StoreTestSupport {
    JDBCStore store;
    TopicImpl topic = new TopicImpl("prices");
    QueueImpl queue = new QueueImpl("orders");

    @Before
    public void openStore() throws Exception {
        // An empty prefix and 0 Tx tables: the plain tables are created and truncated, and
        // JMSMessageQueueTx0 to Tx2 are dropped.
        freshTables("", 0);
        // A null prefix leaves jmsTablePrefix unset, so the store uses the same plain tables that
        // freshTables just emptied.
        store = open("jmsPool", null, 0);
        store.storeDestination(topic);
        store.storeDestination(queue);
    }

    static TextMessageImpl text(DestinationImpl destination, String body) {
        TextMessageImpl m = new TextMessageImpl();
        m.setJMSDestination(destination);
        m.setText(body);
        return m;
    }

    static List<Object> bodies(MessageQueue queue) {
        List<Object> bodies = new ArrayList<>();
        for (Object entry : queue) {
            MessageImpl m = ((MessageWrapper) entry).message;
            // Non-text messages go into the list as themselves, so comparing against a list of
            // strings only works for text messages.
            bodies.add(m instanceof TextMessageImpl ? ((TextMessageImpl) m).getText() : m);
        }
        return bodies;
    }

    @Test
    public void destinationsAreStoredWithNewIdsAndDestroyed() throws Exception {
        // Collections.list copies the Enumeration so that its size can be checked.
        List<Object> found = Collections.list(store.getDestinations());
        assertEquals(2, found.size());
        for (Object d : found) {
            DestinationImpl dest = (DestinationImpl) d;
            // Each destination read back must carry the id that the matching object got from
            // storeDestination in openStore, with its name.
            assertEquals(dest instanceof TopicImpl ? topic.getId() : queue.getId(), dest.getId());
            assertEquals(dest instanceof TopicImpl ? "prices" : "orders", dest.getName());
        }
        assertNotEquals(topic.getId(), queue.getId());
        // A consumer, a message and a queue row tie the topic to all three tables, so the two
        // destroyDestination calls below can be told apart.
        int consumer = store.storeDurableConsumer("c", "n", topic, null, false);
        MessageImpl m = text(topic, "a");
        store.storeMessage(m);
        store.storeMessageQueue(consumer, m, 0);

        // With both flags false, only the destination row goes: the queue's row is the one left,
        // while the message, consumer and queue rows stay.
        store.destroyDestination(topic.getId(), false, false);
        assertEquals(1, count("SELECT count(*) FROM JMSDestination"));
        assertEquals(1, count("SELECT count(*) FROM JMSMessage"));
        assertEquals(1, count("SELECT count(*) FROM JMSConsumer"));
        // Called again on the same id with both flags true, it removes the topic's messages,
        // consumers and queue rows, although its destination row is already gone.
        store.destroyDestination(topic.getId(), true, true);
        assertEquals(0, count("SELECT count(*) FROM JMSMessage"));
        assertEquals(0, count("SELECT count(*) FROM JMSConsumer"));
        assertEquals(0, count("SELECT count(*) FROM JMSMessageQueue"));
    }

    @Test
    public void durableSubscribersAreStoredReadUpdatedAndDeleted() throws Exception {
        // Gives a selector and noLocal true, so that both can be checked when read back.
        int first = store.storeDurableConsumer("client", "audit", topic, "price > 5", true);
        int second = store.storeDurableConsumer("client", "log", topic, null, false);
        assertNotEquals(first, second);
        JMSRegistry registry = new JMSRegistry();
        // A separate "prices" topic is put in the registry; subscribers read back must point to
        // this instance, not to the topic they were stored with.
        TopicImpl registered = (TopicImpl) registry.addDestination(new TopicImpl("prices"));

        // Rewrites all four fields of the second subscriber, and the expected string below checks
        // each one.
        store.updateDurableConsumer(second, "other", "log2", topic, "x = 1", false);
        List<Object> subscribers = Collections.list(store.getDurableSubscribers(registry));
        assertEquals(2, subscribers.size());
        for (Object o : subscribers) {
            DurableRegistration s = (DurableRegistration) o;
            assertSame(registered, s.topic);
            // The fields are joined with spaces, so client, audit, "price > 5" and true give
            // "client audit price > 5 true".
            String expected = s.id == first ? "client audit price > 5 true" : "other log2 x = 1 false";
            assertEquals(expected, s.clientName + " " + s.consumerName + " " + s.selector + " " + s.noLocal);
        }
        store.deleteDurableConsumer(first);
        // Deleting an id that is already gone must throw a JMSException whose message gives the
        // expected and the actual row counts, 1 and 0.
        try {
            store.deleteDurableConsumer(first);
            fail();
        } catch (JMSException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Expected to delete 1; deleted 0"));
        }
    }

    @Test
    public void everyMessageKindReadsBackAsStored() throws Exception {
        TextMessageImpl t = text(topic, "hello");
        BytesMessageImpl b = new BytesMessageImpl();
        // Bytes and stream bodies are read back in the order they were written: the int before the
        // UTF string, and the string before the double.
        b.writeInt(7);
        b.writeUTF("bytes");
        MapMessageImpl m = new MapMessageImpl();
        m.setLong("price", 12L);
        ObjectMessageImpl o = new ObjectMessageImpl();
        o.setObject(new ArrayList<>(List.of("a", "b")));
        StreamMessageImpl s = new StreamMessageImpl();
        s.writeString("stream");
        s.writeDouble(1.5);
        MessageImpl[] sent = {t, b, m, o, s};
        // Every kind gets the same destination, expiration and a property naming its class, so the
        // loop below can check headers and properties for each one.
        for (MessageImpl message : sent) {
            message.setJMSDestination(topic);
            message.setJMSExpiration(123456789L);
            message.setStringProperty("kind", message.getClass().getSimpleName());
            // storeMessage must both return the new id and set it on the message.
            long id = store.storeMessage(message);
            assertEquals(id, message.getId());
        }

        MessageQueue read = new MessageQueue();
        store.unstableMessages(read);
        // All five come back in storing order, so entry i is checked against sent[i].
        assertEquals(5, read.size());
        for (int i = 0; i < 5; i++) {
            MessageImpl back = ((MessageWrapper) read.get(i)).message;
            // The read-back message must have the same concrete class, not just the same body.
            assertSame(sent[i].getClass(), back.getClass());
            assertEquals(sent[i].getId(), back.getId());
            // Only the destination's id is compared; the object read back need not be the topic
            // instance.
            assertEquals(topic.getId(), ((DestinationImpl) back.getJMSDestination()).getId());
            assertEquals(123456789L, back.getJMSExpiration());
            assertEquals(sent[i].getClass().getSimpleName(), back.getStringProperty("kind"));
        }
        assertEquals("hello", bodies(read).get(0));
        BytesMessage bytes = (BytesMessage) ((MessageWrapper) read.get(1)).message;
        assertEquals(7, bytes.readInt());
        assertEquals("bytes", bytes.readUTF());
        assertEquals(12L, ((MapMessageImpl) ((MessageWrapper) read.get(2)).message).getLong("price"));
        assertEquals(List.of("a", "b"), ((ObjectMessageImpl) ((MessageWrapper) read.get(3)).message).getObject());
        StreamMessage stream = (StreamMessage) ((MessageWrapper) read.get(4)).message;
        assertEquals("stream", stream.readString());
        // A delta of 0 works because 1.5 is exact in binary.
        assertEquals(1.5, stream.readDouble(), 0);
    }

    @Test
    public void twoStoresOnTheSameTablesHandOutDifferentIds() throws Exception {
        JDBCStore other = open("jmsPool", null, 0);
        long a = store.storeMessage(text(topic, "a"));
        long b = other.storeMessage(text(topic, "b"));
        long c = store.storeMessage(text(topic, "c"));
        assertEquals(a + 1, c);
        assertTrue(Math.abs(b - a) >= 1000);
        // deleteMessage returns the number of rows removed: 1 the first time, then 0 without an
        // exception, unlike deleteDurableConsumer.
        assertEquals(1, store.deleteMessage(a));
        assertEquals(0, store.deleteMessage(a));
    }

    @Test
    public void messagesAreReadByStateDestinationAndIdRange() throws Exception {
        long t1 = store.storeMessage(text(topic, "t1"));
        // q1's id lies between t1 and t2, so reads by topic must skip it.
        store.storeMessage(text(queue, "q1"));
        long t2 = store.storeMessage(text(topic, "t2"));
        long t3 = store.storeMessage(text(topic, "t3"));

        MessageQueue unstable = new MessageQueue();
        store.unstableMessages(unstable);
        // Only the three topic messages come back as unstable, not q1.
        assertEquals(List.of("t1", "t2", "t3"), bodies(unstable));

        MessageQueue range = new MessageQueue();
        // Reads the topic's messages from id t2 to t3 with both ends included, and returns how
        // many it added: 2.
        assertEquals(2, store.getCompressedMessages(range, t2, t3, topic.getId()));
        assertEquals(List.of("t2", "t3"), bodies(range));

        MessageQueue placeholders = new MessageQueue();
        store.queuedMessages(topic.getId(), placeholders);
        // An unknown destination id adds nothing, so the queue ends with the topic's one
        // placeholder.
        store.queuedMessages(9999, placeholders);
        assertEquals(1, placeholders.size());
        MessagePlaceholder p = (MessagePlaceholder) placeholders.get(0);
        // Ids from one store run on by one, so t1, q1, t2 and t3 are consecutive. The placeholder
        // spans t1 to t3 with size 3, which counts messages; lastId - firstId + 1 would give 4.
        assertArrayEquals(new long[] {t1, t3, 3}, new long[] {p.firstId, p.lastId, p.size});
    }
}
