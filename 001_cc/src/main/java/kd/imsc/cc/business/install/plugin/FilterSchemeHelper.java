/*
 * Writes filter schemes from import data into the database named by a route key. Main rows go to
 * the table named in the main JSON, then matching text rows go to the table named in the
 * multilingual JSON. Each main row is skipped if its scheme ID already exists; otherwise it is
 * inserted from the SQL its model builds. Only IDs inserted in this call let text rows through.
 * Work runs under a new transaction handle that is marked for rollback on any exception. The
 * method is synchronized, so imports in one JVM do not interleave their exists-then-insert checks.
 */
package kd.imsc.cc.business.install.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.helper.PgSqlOptionHelper;
import kd.imsc.cc.business.install.model.FilterSchemeModel;
import kd.imsc.cc.business.install.model.FilterSchemeTextModel;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 过滤器方案导入执行类
 */
public class FilterSchemeHelper {

    private static final Log LOGGER = LogFactory.getLog(FilterSchemeHelper.class);
    /**
     * 表名
     */
    private static final String TABLE_NAME = "tableName";

    /**
     * 数据集合
     */
    private static final String DATA_ROWS = "dataRows";

    /**
     * 过滤器方案导入
     *
     * @param fileName            文件名
     * @param routeKey            路由key
     * @param mainDataObj         主表json
     * @param multiTextObj        多语言json
     * @return 导入结果
     */
    public static synchronized SubDataInstallResult filterSchemeImport(String fileName, String routeKey,
                                                                       JSONObject mainDataObj, JSONObject multiTextObj) {
        SubDataInstallResult result = new SubDataInstallResult(StringUtils.isEmpty(fileName) ? "" : fileName);

        // 数据是否合格
        boolean dataIsValid = !StringUtils.isEmpty(routeKey) && mainDataObj != null
                && !StringUtils.isEmpty(mainDataObj.getString(TABLE_NAME))
                && mainDataObj.getJSONArray(DATA_ROWS) != null
                && !mainDataObj.getJSONArray(DATA_ROWS).isEmpty();

        // Fails early when the route key is empty, the main JSON is missing, its table name is
        // empty, or its dataRows array is absent or empty; nothing is written and total is not
        // set.
        if (!dataIsValid) {
            result.setError(String.format(ResManager.loadKDString("文件“%1$s”数据异常。", "FilterSchemeHelper_0", "imsc-cc"), fileName));
            return result;
        }

        // 数据加载
        DBRoute route = DBRoute.of(routeKey);
        // dataRows entries map to FilterSchemeModel through the @JSONField names; keys with no
        // matching field are ignored, and missing ones keep the field defaults.
        List<FilterSchemeModel> schemeModels = mainDataObj.getJSONArray(DATA_ROWS).toJavaList(FilterSchemeModel.class);

        String mainDataTableName = mainDataObj.getString(TABLE_NAME);
        // The table name comes from the import data, so it is confirmed to exist before it is
        // concatenated into any query.
        if (!PgSqlOptionHelper.isTableExists(route, mainDataTableName)) {
            result.setError(String.format(ResManager.loadKDString("数据“%1$s”异常。", "FilterSchemeHelper_1", "imsc-cc"), routeKey));
            return result;
        }

        // 导入失败条数
        int failCount = 0;
        result.setTotal(schemeModels.size());

        // 事务控制
        TXHandle txHandle = TX.requiresNew();
        try {
            // 主表数据导入成功id
            List<String> idList = new ArrayList<>();
            int successCount = 0;

            // Worked example: three rows where one ID already exists and one insert returns false
            // give total 3, failed 2, success false, and a single ID in idList.
            for (int i = 0, size = schemeModels.size(); i < size; i++) {
                FilterSchemeModel filterSchemeModel = schemeModels.get(i);
                // 是否已经存在当前数据
                if (isDataExists(route, mainDataTableName, filterSchemeModel.getSchemeId())) {
                    // 已经存在
                    result.append(String.format(ResManager.loadKDString("过滤方案已经存在。(方案编码：%1$s；方案名称：%2$s)", "FilterSchemeHelper_2", "imsc-cc"),
                            filterSchemeModel.getSchemeId(), filterSchemeModel.getSchemeName()));
                    result.append("\r\n");
                    failCount++;
                } else {
                    String sql = filterSchemeModel.buildInsertSql();
                    // A false return counts as a failure but does not stop the loop, so later rows
                    // are still attempted.
                    boolean exeResult = PgSqlOptionHelper.doExecute(route, sql);
                    LOGGER.info("filterSchemeModel sql {} exeResult {}", sql, exeResult);

                    if (!exeResult) {
                        failCount++;
                        result.append(String.format(ResManager.loadKDString("过滤方案“%1$s：%2$s”导入失败。", "FilterSchemeHelper_3", "imsc-cc"),
                                filterSchemeModel.getSchemeId(), filterSchemeModel.getSchemeName()));
                        result.append("\r\n");
                    } else {
                        idList.add(filterSchemeModel.getSchemeId());
                        successCount++;
                    }
                }
            }

            result.setFailed(failCount);
            result.setSuccess(failCount == 0);

            // When no main row was inserted, text rows are not looked at, since every one would be
            // filtered out by idList below.
            if (idList.isEmpty()) {
                return result;
            }

            // 多语言文本表填写内容
            if (multiTextObj == null || multiTextObj.getJSONArray(DATA_ROWS) == null
                    || multiTextObj.getJSONArray(DATA_ROWS).isEmpty()) {
                return result;
            }

            String multiTextTableName = multiTextObj.getString(TABLE_NAME);
            // A missing text section, or a text table that does not exist, ends the import quietly
            // with the main-row counts already set.
            if (!PgSqlOptionHelper.isTableExists(route, multiTextTableName)) {
                return result;
            }

            List<FilterSchemeTextModel> textModels = multiTextObj.getJSONArray(DATA_ROWS).toJavaList(FilterSchemeTextModel.class);
            for (int i = 0, size = textModels.size(); i < size; i++) {
                FilterSchemeTextModel filterSchemeTextModel = textModels.get(i);

                // 不属于主表成功创建数据、不处理文本数据
                if (!idList.contains(filterSchemeTextModel.getSchemeId())) {
                    // Text rows for schemes that already existed or failed to insert are skipped,
                    // so text is never added under a scheme this call did not create.
                    continue;
                }

                if (isTextDataExists(route, multiTextTableName, filterSchemeTextModel.getPkId())) {
                    continue;
                }

                String sql = filterSchemeTextModel.buildInsertSql();
                // Text insert outcomes are only logged; they change neither the failed count nor
                // the success flag.
                boolean exeResult = PgSqlOptionHelper.doExecute(route, sql);
                LOGGER.info("filterSchemeTextModel sql {} exeResult {}", sql, exeResult);
            }

        } catch (Exception ex) {
            // Any exception marks the transaction for rollback and reports every main row as
            // failed, overriding counts gathered before the throw.
            txHandle.markRollback();
            result.setSuccess(false);
            result.setFailed(schemeModels.size());
            result.append(ex.getMessage());
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
        return result;
    }

    /**
     * 数据是否存在
     * @param route                 数据路由
     * @param tableName             表名
     * @param fschemeid             方案id
     * @return 是否存在
     */
    private static boolean isDataExists(DBRoute route, String tableName, String fschemeid) {
        // The table name is inserted unquoted, which is why the caller checks it with
        // isTableExists first; the ID is quoted and escaped.
        StringBuilder sqlBuilder = new StringBuilder("SELECT fschemeid FROM ").append(tableName)
                .append(" WHERE fschemeid = '").append(escape(fschemeid)).append("' ");

        try (DataSet dataSet = PgSqlOptionHelper.query(route, sqlBuilder.toString())) {
            // A null DataSet is treated as no match; try-with-resources closes the set once
            // hasNext has been read.
            return dataSet != null && dataSet.hasNext();
        }
    }

    /**
     * 多语言数据是否存在
     * @param route                 数据路由
     * @param tableName             表名
     * @param fpkid                 主键id
     * @return 是否存在
     */
    private static boolean isTextDataExists(DBRoute route, String tableName, String fpkid) {
        StringBuilder sqlBuilder = new StringBuilder("SELECT fpkid FROM ").append(tableName)
                .append(" WHERE fpkid = '").append(escape(fpkid)).append("'");
        try (DataSet dataSet = PgSqlOptionHelper.query(route, sqlBuilder.toString())) {
            return dataSet != null && dataSet.hasNext();
        }
    }

    /**
     * 转义字符串字面量中的单引号，null 记为空串
     */
    private static String escape(String value) {
        return value == null ? "" : value.replace("'", "''");
    }
}
