// Stand-in for the host server itself: only its time service, which hands out scheduled triggers.
package weblogic.t3.srvr;

import weblogic.time.common.Schedulable;
import weblogic.time.common.ScheduledTriggerDef;
import weblogic.time.common.Triggerable;

public class T3Srvr {
    private static final T3Srvr server = new T3Srvr();
    private final Services services = new Services();

    public static T3Srvr getT3Srvr() { return server; }

    public Services getT3Services() { return services; }

    public static class Services {
        private final TimeServices time = new TimeServices();

        public TimeServices time() { return time; }
    }

    public static class TimeServices {
        public ScheduledTriggerDef getScheduledTrigger(Schedulable schedule, Triggerable triggerable) {
            return new ScheduledTriggerDef(schedule, triggerable);
        }
    }
}
