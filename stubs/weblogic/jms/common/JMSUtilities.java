// Stand-in for the host server's JMS utilities: a JMSException with its cause linked.
package weblogic.jms.common;

import javax.jms.JMSException;

public class JMSUtilities {
    public static JMSException jmsException(String message, Exception cause) {
        JMSException e = new JMSException(message);
        e.setLinkedException(cause);
        e.initCause(cause);
        return e;
    }
}
