// Stand-in for the host server's queue entry: a message with its delivery count and state.
package weblogic.jms.common;

public class MessageWrapper {
    public final MessageImpl message;
    public final int deliveryCount;
    public final int state;

    public MessageWrapper(MessageImpl message, int deliveryCount, int state) {
        this.message = message;
        this.deliveryCount = deliveryCount;
        this.state = state;
    }
}
