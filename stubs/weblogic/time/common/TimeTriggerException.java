// Stand-in for the host server's time service: a trigger that cannot be scheduled.
package weblogic.time.common;

public class TimeTriggerException extends Exception {
    public TimeTriggerException(String message) {
        super(message);
    }
}
