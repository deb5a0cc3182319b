// Stand-in for the host server's queue entry that stands for a run of stored messages.
package weblogic.jms.server;

public class MessagePlaceholder {
    public final long firstId;
    public final long lastId;
    public final int size;

    public MessagePlaceholder(long firstId, long lastId, int size) {
        this.firstId = firstId;
        this.lastId = lastId;
        this.size = size;
    }
}
