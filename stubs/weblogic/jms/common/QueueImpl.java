// Stand-in for the host server's JMS queue.
package weblogic.jms.common;

import javax.jms.Queue;

public class QueueImpl extends DestinationImpl implements Queue {
    public QueueImpl(String name) {
        super(name, 1);
    }

    public String getQueueName() { return getName(); }
}
