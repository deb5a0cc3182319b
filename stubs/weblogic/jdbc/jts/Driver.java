// Stand-in for the host server's transactional (JTS) driver. There is no transaction manager, so
// "jdbc:weblogic:jts:<poolName>" behaves like the pool driver.
package weblogic.jdbc.jts;

public class Driver extends weblogic.jdbc.pool.Driver {
    public Driver() {
        super("jdbc:weblogic:jts:");
    }
}
