// Stand-in for the host server's in-memory message queue: the entries put into it, in order.
package weblogic.jms.common;

import java.util.Vector;

public class MessageQueue extends Vector<Object> {
    public void put(Object entry) {
        addElement(entry);
    }
}
