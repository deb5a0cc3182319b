// Stand-in for the host server's JMS manager: its log, printed to standard output.
package weblogic.jms.server;

public class JMSManager {
    public static void logMessage(String message) {
        System.out.println("<JMS> " + message);
    }

    public static void logMessage(Exception e) {
        System.out.println("<JMS> " + e);
    }
}
