/*
 * Thin wrappers over DB that check for a null route or an empty table name or SQL before calling
 * anything. In that case the existence check and execute return false and the query returns null,
 * so callers must tell a guard result apart from a real database answer.
 */
package kd.imsc.cc.business.helper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * pg库数据库操作
 **/
public class PgSqlOptionHelper {

    /**
     * 表是否存在
     */
    public static boolean isTableExists(DBRoute route, String tableName) {
        if (route == null || StringUtils.isEmpty(tableName)) {
            return false;
        }
        return DB.exitsTable(route, tableName);
    }

    /**
     * 查询
     */
    public static DataSet query(DBRoute route, String sql) {
        if (route == null || StringUtils.isEmpty(sql)) {
            return null;
        }
        // Every query made through this helper is tagged with the same name,
        // "PgSqlOptionHelper.query".
        return DB.queryDataSet("PgSqlOptionHelper.query", route, sql);
    }

    /**
     * 新增/修改/删除
     *
     * @param route 数据库连接
     * @param sql   sql语句
     * @return true:执行成功； false:执行失败；
     */
    public static boolean doExecute(DBRoute route, String sql) {
        if (route == null || StringUtils.isEmpty(sql)) {
            return false;
        }
        return DB.execute(route, sql);
    }

}
