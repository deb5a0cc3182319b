// Stand-in for the host server's JMS topic.
package weblogic.jms.common;

import javax.jms.Topic;

public class TopicImpl extends DestinationImpl implements Topic {
    public TopicImpl(String name) {
        super(name, 0);
    }

    public String getTopicName() { return getName(); }
}
