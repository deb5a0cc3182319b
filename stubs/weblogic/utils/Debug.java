// Stand-in for the host server's debug output and assertions.
package weblogic.utils;

public class Debug {
    public static void say(String message) {
        System.out.println("<Debug> " + message);
    }

    public static void assert_(boolean condition) {
        if (!condition) throw new AssertionError("assertion failed");
    }
}
