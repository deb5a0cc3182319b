// Stand-in for the host server's JMS stream message: the written values in order; reading starts
// at the first value once the state is 2, after reset(), or when read back from the store.
package weblogic.jms.common;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.StreamMessage;

/**
 * Reads the list by position with no mode checks, so reads work before reset() and writes after it
 * append, where JMS throws MessageNotReadableException and MessageNotWriteableException.
 */
public class StreamMessageImpl extends MessageImpl implements StreamMessage {
    private ArrayList<Object> values = new ArrayList<>();
    private transient int position;

    public StreamMessageImpl() {
    }

    public StreamMessageImpl(StreamMessage m) throws JMSException {
        super(m);
        m.reset();
        try {
            while (true) values.add(m.readObject());
        } catch (MessageEOFException end) {
            m.reset();
        }
    }

    public void setState(byte state) throws JMSException {
        super.setState(state);
        if (state == 2) reset();
    }

    public void writeObject(ObjectOutput out) throws IOException {
        super.writeObject(out);
        out.writeObject(values);
    }

    public void reset() { position = 0; }

    public void clearBody() { values.clear(); position = 0; }

    public Object readObject() throws JMSException {
        if (position >= values.size()) throw new MessageEOFException("end of message body");
        return values.get(position++);
    }

    public boolean readBoolean() throws JMSException { return (Boolean) readObject(); }
    public byte readByte() throws JMSException { return ((Number) readObject()).byteValue(); }
    public short readShort() throws JMSException { return ((Number) readObject()).shortValue(); }
    public char readChar() throws JMSException { return (Character) readObject(); }
    public int readInt() throws JMSException { return ((Number) readObject()).intValue(); }
    public long readLong() throws JMSException { return ((Number) readObject()).longValue(); }
    public float readFloat() throws JMSException { return ((Number) readObject()).floatValue(); }
    public double readDouble() throws JMSException { return ((Number) readObject()).doubleValue(); }
    public String readString() throws JMSException { Object v = readObject(); return v == null ? null : v.toString(); }

    /**
     * Returns the field's full length and drops bytes beyond the buffer, where JMS returns the
     * count copied, gives the rest on later calls, then -1.
     */
    public int readBytes(byte[] value) throws JMSException {
        byte[] v = (byte[]) readObject();
        System.arraycopy(v, 0, value, 0, Math.min(v.length, value.length));
        return v.length;
    }

    public void writeObject(Object v) { values.add(v); }
    public void writeBoolean(boolean v) { values.add(v); }
    public void writeByte(byte v) { values.add(v); }
    public void writeShort(short v) { values.add(v); }
    public void writeChar(char v) { values.add(v); }
    public void writeInt(int v) { values.add(v); }
    public void writeLong(long v) { values.add(v); }
    public void writeFloat(float v) { values.add(v); }
    public void writeDouble(double v) { values.add(v); }
    public void writeString(String v) { values.add(v); }
    public void writeBytes(byte[] v) { values.add(v.clone()); }
    public void writeBytes(byte[] v, int offset, int length) { values.add(Arrays.copyOfRange(v, offset, offset + length)); }
}
