// Stand-in for the host server's pool driver. "jdbc:weblogic:pool:<poolName>" opens a connection to
// the database whose JDBC URL the system property jdbc.pool.<poolName> gives. There is no pooling.
package weblogic.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
    private final String prefix;

    public Driver() {
        this("jdbc:weblogic:pool:");
    }

    protected Driver(String prefix) {
        this.prefix = prefix;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        String poolName = url.substring(prefix.length());
        String target = System.getProperty("jdbc.pool." + poolName);
        if (target == null) throw new SQLException("No JDBC URL set for pool " + poolName);
        // The info argument is ignored, so user and password must be written into the pool's URL,
        // whereas the JDBC Driver contract passes connection properties such as user and password
        // in info.
        return DriverManager.getConnection(target);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() { return 1; }

    public int getMinorVersion() { return 0; }

    public boolean jdbcCompliant() { return false; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
