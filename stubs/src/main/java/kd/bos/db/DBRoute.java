/*
 * Stand-in for the platform's database route; the stand-in has one database.
 */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String name) {
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
