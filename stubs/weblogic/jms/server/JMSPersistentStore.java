// Stand-in for the host server's type of a JMS persistent store. The host calls the store through
// its class here, so the type carries no members.
package weblogic.jms.server;

public interface JMSPersistentStore {
}
