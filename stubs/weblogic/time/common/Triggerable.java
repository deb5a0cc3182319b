// Stand-in for the host server's time service: what a scheduled trigger calls.
package weblogic.time.common;

public interface Triggerable {
    void trigger(Schedulable schedule);
}
