// Stand-in for the host server's time service: a schedule, which gives the next time to trigger.
package weblogic.time.common;

public interface Schedulable {
    /** The time, in milliseconds, of the next trigger after now. */
    long schedule(long now);
}
