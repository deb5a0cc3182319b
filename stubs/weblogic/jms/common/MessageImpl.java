// Stand-in for the host server's JMS message: the JMS headers, the properties and a store id,
// all serializable, so that the store can keep the message as bytes.
package weblogic.jms.common;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Holds headers in fields and properties in a HashMap, with no read-only check on property
 * setters, unlike JMS for received messages.
 */
public class MessageImpl implements Message, Serializable {
    private long id;
    private String messageId;
    private long timestamp;
    private String correlationId;
    private Destination replyTo;
    private Destination destination;
    private int deliveryMode = DEFAULT_DELIVERY_MODE;
    private boolean redelivered;
    private String type;
    private long expiration;
    private int priority = DEFAULT_PRIORITY;
    private HashMap<String, Object> properties = new HashMap<>();
    /** 2 once the body is ready to be read from its start. */
    protected byte state;

    public MessageImpl() {
    }

    public MessageImpl(Message m) throws JMSException {
        messageId = m.getJMSMessageID();
        timestamp = m.getJMSTimestamp();
        correlationId = m.getJMSCorrelationID();
        replyTo = m.getJMSReplyTo();
        destination = m.getJMSDestination();
        deliveryMode = m.getJMSDeliveryMode();
        redelivered = m.getJMSRedelivered();
        type = m.getJMSType();
        expiration = m.getJMSExpiration();
        priority = m.getJMSPriority();
        for (Enumeration<?> e = m.getPropertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            properties.put(name, m.getObjectProperty(name));
        }
        if (m instanceof MessageImpl) id = ((MessageImpl) m).id;
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public void setState(byte state) throws JMSException { this.state = state; }

    /** Writes the message's id, expiration and properties; subclasses add their body. */
    public void writeObject(ObjectOutput out) throws IOException {
        out.writeLong(id);
        out.writeLong(expiration);
        out.writeObject(properties);
    }

    public String getJMSMessageID() { return messageId; }
    public void setJMSMessageID(String id) { messageId = id; }
    public long getJMSTimestamp() { return timestamp; }
    public void setJMSTimestamp(long t) { timestamp = t; }
    public byte[] getJMSCorrelationIDAsBytes() { return correlationId == null ? null : correlationId.getBytes(); }
    public void setJMSCorrelationIDAsBytes(byte[] b) { correlationId = b == null ? null : new String(b); }
    public void setJMSCorrelationID(String id) { correlationId = id; }
    public String getJMSCorrelationID() { return correlationId; }
    public Destination getJMSReplyTo() { return replyTo; }
    public void setJMSReplyTo(Destination d) { replyTo = d; }
    public Destination getJMSDestination() { return destination; }
    public void setJMSDestination(Destination d) { destination = d; }
    public int getJMSDeliveryMode() { return deliveryMode; }
    public void setJMSDeliveryMode(int mode) { deliveryMode = mode; }
    public boolean getJMSRedelivered() { return redelivered; }
    public void setJMSRedelivered(boolean r) { redelivered = r; }
    public String getJMSType() { return type; }
    public void setJMSType(String t) { type = t; }
    public long getJMSExpiration() { return expiration; }
    public void setJMSExpiration(long e) { expiration = e; }
    public int getJMSPriority() { return priority; }
    public void setJMSPriority(int p) { priority = p; }

    public void clearProperties() { properties.clear(); }
    public boolean propertyExists(String name) { return properties.containsKey(name); }
    public Enumeration getPropertyNames() { return Collections.enumeration(properties.keySet()); }
    public Object getObjectProperty(String name) { return properties.get(name); }
    /**
     * Accepts any object, where JMS takes only primitive wrappers and String and otherwise throws
     * MessageFormatException.
     */
    public void setObjectProperty(String name, Object value) { properties.put(name, value); }
    /**
     * Reads through the string form, so an Integer property gives false, where JMS throws
     * MessageFormatException for types other than Boolean and String.
     */
    public boolean getBooleanProperty(String name) { return Boolean.parseBoolean(getStringProperty(name)); }
    /**
     * These getters cast to Number and narrow, so a String such as "5" throws ClassCastException
     * where JMS parses it, and a Long read as an int is truncated where JMS throws
     * MessageFormatException.
     */
    public byte getByteProperty(String name) { return ((Number) properties.get(name)).byteValue(); }
    public short getShortProperty(String name) { return ((Number) properties.get(name)).shortValue(); }
    public int getIntProperty(String name) { return ((Number) properties.get(name)).intValue(); }
    public long getLongProperty(String name) { return ((Number) properties.get(name)).longValue(); }
    public float getFloatProperty(String name) { return ((Number) properties.get(name)).floatValue(); }
    public double getDoubleProperty(String name) { return ((Number) properties.get(name)).doubleValue(); }
    public String getStringProperty(String name) { Object v = properties.get(name); return v == null ? null : v.toString(); }
    public void setBooleanProperty(String name, boolean v) { properties.put(name, v); }
    public void setByteProperty(String name, byte v) { properties.put(name, v); }
    public void setShortProperty(String name, short v) { properties.put(name, v); }
    public void setIntProperty(String name, int v) { properties.put(name, v); }
    public void setLongProperty(String name, long v) { properties.put(name, v); }
    public void setFloatProperty(String name, float v) { properties.put(name, v); }
    public void setDoubleProperty(String name, double v) { properties.put(name, v); }
    public void setStringProperty(String name, String v) { properties.put(name, v); }

    public void acknowledge() { }
    public void clearBody() throws JMSException { }
}
