/*
 * Runs the JDBC message store as a host would. It builds the store's parameters, then opens and
 * initializes the store, then saves a topic, a queue, a durable subscriber on the topic and a text
 * message bound to the topic. It then reads the destinations, the subscribers and the unstable
 * messages back and prints them. Every call goes to the one JDBCStore instance, after init.
 */
import java.util.Enumeration;
import java.util.Properties;

import weblogic.jdbc.common.JdbcServices;
import weblogic.jms.common.MessageQueue;
import weblogic.jms.common.MessageWrapper;
import weblogic.jms.common.QueueImpl;
import weblogic.jms.common.TextMessageImpl;
import weblogic.jms.common.TopicImpl;
import weblogic.jms.server.DurableRegistration;
import weblogic.jms.server.JDBCStore;
import weblogic.jms.server.JMSRegistry;

/**
 * Plays the host's part: opens a store on the pool "jmsPool" (its JDBC URL in the system property
 * jdbc.pool.jmsPool), with the table prefix given as the first argument, if any.
 */
public class JmsStoreExample {
    public static void main(String[] args) throws Exception {
        Properties params = new Properties();
        params.put("jmsPoolName", "jmsPool");
        // The prefix is put only when given, as StoreTestSupport.open does for a null prefix, so
        // without an argument the store works on the unprefixed table names.
        if (args.length > 0) params.put("jmsTablePrefix", args[0]);
        // The 0 is the count of Tx tables; with 0, QueueStateTest shows allocateTxQueue handing
        // back the main JMSMessageQueue table each time.
        JDBCStore store = new JDBCStore(new JdbcServices(), 0, params);
        store.init();

        TopicImpl topic = new TopicImpl("orders");
        store.storeDestination(topic);
        store.storeDestination(new QueueImpl("invoices"));
        // The null selector and false noLocal are stored as given, and the returned consumer id is
        // not kept.
        store.storeDurableConsumer("shop", "order-audit", topic, null, false);
        TextMessageImpl message = new TextMessageImpl();
        message.setJMSDestination(topic);
        message.setText("order 42 placed");
        store.storeMessage(message);

        for (Enumeration<?> e = store.getDestinations(); e.hasMoreElements();) {
            System.out.println("destination: " + e.nextElement());
        }
        // getDurableSubscribers takes a registry to resolve each subscriber's topic;
        // DestinationsMessagesTest expects that topic to be the instance the registry holds.
        for (Enumeration<?> e = store.getDurableSubscribers(new JMSRegistry()); e.hasMoreElements();) {
            DurableRegistration s = (DurableRegistration) e.nextElement();
            System.out.println("subscriber " + s.id + ": client " + s.clientName + ", name "
                               + s.consumerName + ", topic " + s.topic.getName());
        }
        MessageQueue unstable = new MessageQueue();
        // Fills the given queue with wrappers whose message field holds the stored message; the
        // cast below holds because only a text message was stored.
        store.unstableMessages(unstable);
        for (Object entry : unstable) {
            TextMessageImpl m = (TextMessageImpl) ((MessageWrapper) entry).message;
            System.out.println("message " + m.getId() + ": " + m.getText());
        }
    }
}
