// Stand-in for the host server's marker interface of JDBC driver packages.
package weblogic.jdbc.common.internal;

public interface DriverPackageInfo {
}
