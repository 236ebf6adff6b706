/*
 * Maps each EPM application to its database route, with one DBRoute created per constant when the
 * enum loads.
 */
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

/**
 * EPM应用的数据库路由
 */
public enum AppDBRouteEnum {

    EPBS("epbs");

    private final DBRoute dbRoute;

    AppDBRouteEnum(String routeKey) {
        this.dbRoute = new DBRoute(routeKey);
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }
}
