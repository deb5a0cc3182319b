// Stand-in for the host server's durable subscription record.
package weblogic.jms.server;

import weblogic.jms.common.TopicImpl;

public class DurableRegistration {
    public final String selector;
    public final boolean noLocal;
    public final String clientName;
    public final String consumerName;
    public final TopicImpl topic;
    public final int deliveryCount;
    public final JMSPersistentStore store;
    public int id;

    public DurableRegistration(String selector, boolean noLocal, String clientName,
                               String consumerName, TopicImpl topic, int deliveryCount,
                               JMSPersistentStore store) {
        this.selector = selector;
        this.noLocal = noLocal;
        this.clientName = clientName;
        this.consumerName = consumerName;
        this.topic = topic;
        this.deliveryCount = deliveryCount;
        this.store = store;
    }

    public void setId(int id) { this.id = id; }
}
