// Stand-in for the host server's time service: once scheduled, a daemon thread calls the
// triggerable at each time the schedule gives.
package weblogic.time.common;

public class ScheduledTriggerDef {
    private final Schedulable schedule;
    private final Triggerable triggerable;
    private Thread thread;

    public ScheduledTriggerDef(Schedulable schedule, Triggerable triggerable) {
        this.schedule = schedule;
        this.triggerable = triggerable;
    }

    public synchronized void schedule() throws TimeTriggerException {
        if (thread != null) throw new TimeTriggerException("already scheduled");
        thread = new Thread(this::run, "ScheduledTrigger");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long next = schedule.schedule(System.currentTimeMillis());
        while (true) {
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                triggerable.trigger(schedule);
                next = schedule.schedule(System.currentTimeMillis());
            }
        }
    }
}
