// Stand-in for the host server's JMS registry: destinations kept by name.
package weblogic.jms.server;

import java.util.HashMap;

import weblogic.jms.common.DestinationImpl;

public class JMSRegistry {
    private final HashMap<String, DestinationImpl> destinations = new HashMap<>();

    /** Returns the destination registered under this one's name, registering this one if new. */
    public synchronized DestinationImpl addDestination(DestinationImpl destination) {
        return destinations.computeIfAbsent(destination.getName(), n -> destination);
    }
}
