// Stand-in for the host server's JMS destination: a name, a kind (0 topic, 1 queue, as
// JDBCStore.JMS_TOPIC and JMS_QUEUE) and the id the store gives it.
package weblogic.jms.common;

import java.io.Serializable;

import javax.jms.Destination;

public class DestinationImpl implements Destination, Serializable {
    private final String name;
    private final int type;
    private int id;

    protected DestinationImpl(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public int getType() { return type; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String toString() {
        return (type == 0 ? "topic " : "queue ") + name + " (id " + id + ")";
    }
}
