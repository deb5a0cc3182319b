// Stand-in for the host server's JMS map message: named values kept in a serializable map.
package weblogic.jms.common;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Keeps named values in a HashMap. Getters cast and narrow, so a Long read by getInt is truncated
 * and a String throws ClassCastException, where JMS converts by its table or throws
 * MessageFormatException; setObject takes any value.
 */
public class MapMessageImpl extends MessageImpl implements MapMessage {
    private HashMap<String, Object> map = new HashMap<>();

    public MapMessageImpl() {
    }

    public MapMessageImpl(MapMessage m) throws JMSException {
        super(m);
        for (Enumeration<?> e = m.getMapNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            map.put(name, m.getObject(name));
        }
    }

    public Enumeration getMapNames() { return Collections.enumeration(map.keySet()); }
    public boolean itemExists(String name) { return map.containsKey(name); }
    public Object getObject(String name) { return map.get(name); }
    public void setObject(String name, Object value) { map.put(name, value); }
    public boolean getBoolean(String name) { return (Boolean) map.get(name); }
    public byte getByte(String name) { return ((Number) map.get(name)).byteValue(); }
    public short getShort(String name) { return ((Number) map.get(name)).shortValue(); }
    public char getChar(String name) { return (Character) map.get(name); }
    public int getInt(String name) { return ((Number) map.get(name)).intValue(); }
    public long getLong(String name) { return ((Number) map.get(name)).longValue(); }
    public float getFloat(String name) { return ((Number) map.get(name)).floatValue(); }
    public double getDouble(String name) { return ((Number) map.get(name)).doubleValue(); }
    public String getString(String name) { Object v = map.get(name); return v == null ? null : v.toString(); }
    public byte[] getBytes(String name) { return (byte[]) map.get(name); }
    public void setBoolean(String name, boolean v) { map.put(name, v); }
    public void setByte(String name, byte v) { map.put(name, v); }
    public void setShort(String name, short v) { map.put(name, v); }
    public void setChar(String name, char v) { map.put(name, v); }
    public void setInt(String name, int v) { map.put(name, v); }
    public void setLong(String name, long v) { map.put(name, v); }
    public void setFloat(String name, float v) { map.put(name, v); }
    public void setDouble(String name, double v) { map.put(name, v); }
    public void setString(String name, String v) { map.put(name, v); }
    public void setBytes(String name, byte[] v) { map.put(name, v); }
    public void setBytes(String name, byte[] v, int offset, int length) {
        map.put(name, Arrays.copyOfRange(v, offset, offset + length));
    }

    public void clearBody() { map.clear(); }

    public void writeObject(ObjectOutput out) throws IOException {
        super.writeObject(out);
        out.writeObject(map);
    }
}
