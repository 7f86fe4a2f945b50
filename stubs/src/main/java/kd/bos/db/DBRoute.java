// Stand-in for the host platform's kd.bos.db.DBRoute: names the database a statement runs on (all routes share the stand-in's one database).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) { this.routeKey = routeKey; }

    public static DBRoute of(String routeKey) { return new DBRoute(routeKey); }

    @Override
    public String toString() { return routeKey; }
}
