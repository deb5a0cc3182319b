// Stand-in for the host server's time service: a schedule repeating every given milliseconds.
package weblogic.time.common;

public class TimeRepeat implements Schedulable {
    private final int interval;

    public TimeRepeat(int interval) {
        this.interval = interval;
    }

    public long schedule(long now) {
        return now + interval;
    }
}
