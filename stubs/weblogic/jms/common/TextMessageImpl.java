// Stand-in for the host server's JMS text message.
package weblogic.jms.common;

import java.io.IOException;
import java.io.ObjectOutput;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * Stores the text with no read-only check, unlike JMS's MessageNotWriteableException for received
 * messages.
 */
public class TextMessageImpl extends MessageImpl implements TextMessage {
    private String text;

    public TextMessageImpl() {
    }

    public TextMessageImpl(TextMessage m) throws JMSException {
        super(m);
        text = m.getText();
    }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public void clearBody() { text = null; }

    public void writeObject(ObjectOutput out) throws IOException {
        super.writeObject(out);
        out.writeObject(text);
    }
}
