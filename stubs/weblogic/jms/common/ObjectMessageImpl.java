// Stand-in for the host server's JMS object message.
package weblogic.jms.common;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * Keeps the object by reference, not as JMS's snapshot taken at setObject.
 */
public class ObjectMessageImpl extends MessageImpl implements ObjectMessage {
    private Serializable object;

    public ObjectMessageImpl() {
    }

    public ObjectMessageImpl(ObjectMessage m) throws JMSException {
        super(m);
        object = m.getObject();
    }

    public Serializable getObject() { return object; }

    public void setObject(Serializable object) { this.object = object; }

    public void clearBody() { object = null; }

    public void writeObject(ObjectOutput out) throws IOException {
        super.writeObject(out);
        out.writeObject(object);
    }
}
