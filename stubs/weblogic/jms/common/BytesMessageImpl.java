// Stand-in for the host server's JMS bytes message. Writes go to a buffer that writeObject keeps
// as the body; reading starts at the body's start once the state is 2 or after reset().
package weblogic.jms.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutput;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;

/**
 * Keeps the body as a byte array and copies it into a fresh buffer on the first write after
 * reset(), so such writes append, where JMS throws MessageNotWriteableException on a read-only
 * body.
 */
public class BytesMessageImpl extends MessageImpl implements BytesMessage {
    private byte[] body = new byte[0];
    private transient ByteArrayOutputStream written;
    private transient DataOutputStream output;
    private transient DataInputStream input;

    private interface Read<T> { T from(DataInputStream in) throws IOException; }

    private interface Write { void to(DataOutputStream out) throws IOException; }

    public BytesMessageImpl() {
    }

    public BytesMessageImpl(BytesMessage m) throws JMSException {
        super(m);
        m.reset();
        body = new byte[(int) m.getBodyLength()];
        m.readBytes(body);
    }

    public void setState(byte state) throws JMSException {
        super.setState(state);
        if (state == 2) reset();
    }

    public void writeObject(ObjectOutput out) throws IOException {
        keepWritten();
        super.writeObject(out);
        out.writeInt(body.length);
        out.write(body);
    }

    private void keepWritten() {
        if (written != null) body = written.toByteArray();
    }

    private <T> T read(Read<T> r) throws JMSException {
        if (input == null) throw new MessageNotReadableException("message is in write-only mode");
        try {
            return r.from(input);
        } catch (EOFException e) {
            throw new MessageEOFException("end of message body");
        } catch (IOException e) {
            throw JMSUtilities.jmsException(e.toString(), e);
        }
    }

    private void write(Write w) throws JMSException {
        if (output == null) {
            written = new ByteArrayOutputStream();
            written.write(body, 0, body.length);
            output = new DataOutputStream(written);
            input = null;
        }
        try {
            w.to(output);
        } catch (IOException e) {
            throw JMSUtilities.jmsException(e.toString(), e);
        }
    }

    public void reset() {
        keepWritten();
        written = null;
        output = null;
        input = new DataInputStream(new ByteArrayInputStream(body));
    }

    public long getBodyLength() throws JMSException {
        if (input == null) throw new MessageNotReadableException("message is in write-only mode");
        return body.length;
    }

    public void clearBody() {
        body = new byte[0];
        written = null;
        output = null;
        input = null;
    }

    public boolean readBoolean() throws JMSException { return read(DataInputStream::readBoolean); }
    public byte readByte() throws JMSException { return read(DataInputStream::readByte); }
    public int readUnsignedByte() throws JMSException { return read(DataInputStream::readUnsignedByte); }
    public short readShort() throws JMSException { return read(DataInputStream::readShort); }
    public int readUnsignedShort() throws JMSException { return read(DataInputStream::readUnsignedShort); }
    public char readChar() throws JMSException { return read(DataInputStream::readChar); }
    public int readInt() throws JMSException { return read(DataInputStream::readInt); }
    public long readLong() throws JMSException { return read(DataInputStream::readLong); }
    public float readFloat() throws JMSException { return read(DataInputStream::readFloat); }
    public double readDouble() throws JMSException { return read(DataInputStream::readDouble); }
    public String readUTF() throws JMSException { return read(in -> in.readUTF()); }
    public int readBytes(byte[] value) throws JMSException { return read(in -> in.read(value)); }
    public int readBytes(byte[] value, int length) throws JMSException { return read(in -> in.read(value, 0, length)); }

    public void writeBoolean(boolean v) throws JMSException { write(out -> out.writeBoolean(v)); }
    public void writeByte(byte v) throws JMSException { write(out -> out.writeByte(v)); }
    public void writeShort(short v) throws JMSException { write(out -> out.writeShort(v)); }
    public void writeChar(char v) throws JMSException { write(out -> out.writeChar(v)); }
    public void writeInt(int v) throws JMSException { write(out -> out.writeInt(v)); }
    public void writeLong(long v) throws JMSException { write(out -> out.writeLong(v)); }
    public void writeFloat(float v) throws JMSException { write(out -> out.writeFloat(v)); }
    public void writeDouble(double v) throws JMSException { write(out -> out.writeDouble(v)); }
    public void writeUTF(String v) throws JMSException { write(out -> out.writeUTF(v)); }
    public void writeBytes(byte[] v) throws JMSException { write(out -> out.write(v)); }
    public void writeBytes(byte[] v, int offset, int length) throws JMSException { write(out -> out.write(v, offset, length)); }

    public void writeObject(Object v) throws JMSException {
        // A null value falls through to MessageFormatException, where JMS throws
        // NullPointerException.
        if (v instanceof Boolean) writeBoolean((Boolean) v);
        else if (v instanceof Byte) writeByte((Byte) v);
        else if (v instanceof Short) writeShort((Short) v);
        else if (v instanceof Character) writeChar((Character) v);
        else if (v instanceof Integer) writeInt((Integer) v);
        else if (v instanceof Long) writeLong((Long) v);
        else if (v instanceof Float) writeFloat((Float) v);
        else if (v instanceof Double) writeDouble((Double) v);
        else if (v instanceof String) writeUTF((String) v);
        else if (v instanceof byte[]) writeBytes((byte[]) v);
        else throw new MessageFormatException("cannot write " + v);
    }
}
