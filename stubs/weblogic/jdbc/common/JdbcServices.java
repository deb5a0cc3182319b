// Stand-in for the host server's JDBC services. A pool exists when the system property
// jdbc.pool.<poolName> gives its JDBC URL.
package weblogic.jdbc.common;

public class JdbcServices {
    public boolean poolExists(String poolName) {
        return poolName != null && System.getProperty("jdbc.pool." + poolName) != null;
    }
}
