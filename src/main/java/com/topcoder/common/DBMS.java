package com.topcoder.common;

/**
 * Which DBMS the application's database is, from the system property "dbms.DB"; 1 is Informix.
 * Defaults to 0, no particular DBMS.
 */
public class DBMS {
    public static int DB = Integer.getInteger("dbms.DB", 0);
}
