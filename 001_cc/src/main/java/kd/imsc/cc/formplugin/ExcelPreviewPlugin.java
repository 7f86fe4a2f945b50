/*
 * Shows a spreadsheet from a data package as a read-only grid. afterCreateNewData takes the custom
 * parameters c_c_i (package JSON) and p_f_n (file key). It builds a DataPackageInputModel and runs
 * an install check through DataPackageInstallerProxy. When the proxy calls back with the package's
 * file configs, the config stored under p_f_n gives the file path, and invokeFilePreview runs.
 * That method reads the first four rows as a head block and the remaining rows as the body with
 * EasyExcel. It writes both into the entryentity grid, up to 150 columns and 100000 body rows,
 * hides unused columns and shows tips when limits were hit. The file path is kept in the page
 * cache so beforeClosed can delete the file's directory.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.install.IDataPackagePreviewListener;
import kd.imsc.cc.business.proxy.DataPackageInstallerProxy;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;

import org.apache.commons.io.FileUtils;

public class ExcelPreviewPlugin extends AbstractFormPlugin{

    private static final Log logger = LogFactory.getLog(ExcelPreviewPlugin.class);

    /**
     * Cells go into fields textfield0 up to textfield149; any column past that is dropped and
     * flagged.
     */
    private static int SET_COLUMN_NUM = 150;

    /**
     * The head block covers rows 0 through HEAD_ROW_NUM inclusive, which is four rows. readExcel's
     * loop is inclusive, and getDataHeadExcel iterates HEAD_ROW_NUM + 1 times.
     */
    private static int HEAD_ROW_NUM = 3;

    /**
     * Caps how many body rows are copied into the grid, not how many are read.
     */
    private static int LIMIT_ROW = 100000;

    private static int START_FIRST_ROW = 0;

    /**
     * Flags in the page cache that record a truncation; dealNotification reads them back.
     */
    private static final String CACHE_COLUMN_TOO_LONG = "column_is_too_long";
    private static final String COLUMN_TOO_LONG_FLAG = "true";

    private static final String CACHE_ROW_IS_TOO_BIG = "row_is_too_big";
    private static final String ROW_IS_TOO_BIG_FLAG = "true";

    /**
     * The parsed rows are kept on the plugin instance, not in the page cache. headExcel is filled
     * only when empty, so the head is read once per instance.
     */
    private List<List<String>> headExcel;

    private List<List<String>> listExcel;

    private static final String ENTRY_ENTITY = "entryentity";

    private static final String ENTRY_TEXTFIELD = "textfield";

    private static final String FLEXPANELAP = "flexpanelap";

    private static final String KEY_MAX_COLUMN = "maxColumn";
    private static final String KEY_LIST_EXCEL = "listExcel";

    /**
     * Holds the JSON-encoded preview file path that beforeClosed uses for deletion.
     */
    private static final String CACHE_KEY_REVIEW_FILE_PATH = "catch_key_preview_file_path";

    /**
     * The widest head row and the widest body row; dealUnVisibleColumn takes the larger of the
     * two.
     */
    private static final String CACHE_KEY_HEADMAXCOLUMN = "catch_key_head_max_column";
    private static final String CACHE_KEY_BODYMAXCOLUMN = "catch_key_body_max_column";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // c_c_i must hold the package JSON that parseDataPackageModel reads. If either parameter
        // is empty, a warning is logged and no preview happens.
        Object cloudContent = formShowParameter.getCustomParam("c_c_i");
        if (ObjectUtils.isEmpty(cloudContent)) {
            logger.warn("cloudContentStr is null!");
            return;
        }

        final String previewFileInfo = (String) formShowParameter.getCustomParam("p_f_n");
        if (ObjectUtils.isEmpty(previewFileInfo)) {
            logger.warn("cloudContentStr is null!");
            return;
        }

        DataPackageInputModel model = parseDataPackageModel(cloudContent.toString());
        // The preview runs only inside checkDataPackageReplaceCallBack, so nothing is shown unless
        // the proxy invokes that callback.
        DataPackageInstallerProxy proxy = new DataPackageInstallerProxy(model, new IDataPackagePreviewListener() {
            @Override
            public void dataPackageInstallFail(int code, String errMsg) {
                logger.info("dataPackageInstallFail: code : {} msg : {}",code,errMsg);
                getView().showErrorNotification(String.format(ResManager.loadKDString("错误码：%1$d，异常信息：%2$s。", "ExcelPreviewPlugin_0", "imsc-cc", new Object[0]), code, errMsg));
            }

            @Override
            public Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap) {
                // The callback's map is keyed by source name; p_f_n has to match one of its keys.
                // A missing config or a missing file shows an error and previews nothing.
                DataPackageModifyConfig config = beforeDataPackageMap.get(previewFileInfo);
                if (ObjectUtils.isEmpty(config)) {
                    logger.error("checkDataPackageReplaceCallBack config is null. sourcename : {}", previewFileInfo);
                    getView().showErrorNotification(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelPreviewPlugin_1", "imsc-cc", new Object[0]));
                    return null;
                }
                logger.info("LoadPackagePlugin config : {}",JSONObject.toJSONString(config));
                String previewFilePath = config.getPath();
                if (!new File(previewFilePath).exists()) {
                    logger.error("LoadPackagePlugin checkDataPackageReplaceCallBack file is not exists. sourcename : {}, previewFilePath : {}", previewFileInfo,previewFilePath);
                    getView().showErrorNotification(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelPreviewPlugin_1", "imsc-cc", new Object[0]));
                    return null;
                }

                invokeFilePreview(previewFilePath);
                // Returns null on every path; the callback is used only as the point where the
                // file path becomes known.
                return null;
            }
        });
        proxy.invokeDataPackageInstallCheck(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        try {
            // The path stored as JSON by invokeFilePreview. If nothing was cached, the call throws
            // and the catch below logs it.
            String previewFilePath = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_KEY_REVIEW_FILE_PATH), String.class);
            File file = new File(previewFilePath);

            // Goes two levels up from the file: for /tmp/a/b/f.xlsx it deletes /tmp/a with
            // everything inside it.
            File parentFile = file.getParentFile().getParentFile();

            FileUtils.deleteDirectory(parentFile);
        } catch (Exception ex) {
            // Failures are only logged, so closing the form goes ahead regardless.
            logger.error("预览删除文件失败 ：", ex);
        }

    }

    private void invokeFilePreview(String previewFilePath) {


        // The path is cached before reading, so beforeClosed can still clean up if a later read
        // throws.
        this.getPageCache().put(CACHE_KEY_REVIEW_FILE_PATH, SerializationUtils.toJsonString(previewFilePath));

        // 考虑重复调用预览执行
        if (CollectionUtils.isEmpty(headExcel)){
            dealHeadExcel(previewFilePath, START_FIRST_ROW, HEAD_ROW_NUM);
        }

        // The body is re-read on every call, unlike the head.
        dealExcel(previewFilePath, START_FIRST_ROW, LIMIT_ROW);

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRY_ENTITY);

        // Clears the grid and writes the four head rows first, so the body rows added below follow
        // them.
        getDataHeadExcel(dynamicObjects);
        int size = listExcel.size();
        // More body rows than LIMIT_ROW sets the flag that dealNotification reports.
        if (size > LIMIT_ROW) {
            this.getPageCache().put(CACHE_ROW_IS_TOO_BIG, SerializationUtils.toJsonString(ROW_IS_TOO_BIG_FLAG));
        }

        // Copies at most LIMIT_ROW rows and stops early once i passes the last index of listExcel.
        for (int i = 0; i < LIMIT_ROW; i++) {
            if (i > size - 1) {
                break;
            }
            List<String> list = listExcel.get(i);
            DynamicObject dynamicObject = dynamicObjects.addNew();
            int columnSize = list.size();
            for (int j = 0; j < columnSize; j++) {
                if (j >= SET_COLUMN_NUM) {
                    break;
                }

                // Column j of the sheet row goes to the field textfield + j.
                dynamicObject.set(ENTRY_TEXTFIELD + j, list.get(j));
            }

            if (columnSize > SET_COLUMN_NUM) {
                this.getPageCache().put(CACHE_COLUMN_TOO_LONG, SerializationUtils.toJsonString(COLUMN_TOO_LONG_FLAG));

            }
        }
        // Must run after both reads, because it needs the two column widths they cached.
        dealUnVisibleColumn();

        this.getView().updateView(ENTRY_ENTITY);
        // Disables the panel flexpanelap, which keeps the preview read-only.
        this.getView().setEnable(false, FLEXPANELAP);

        dealNotification();
    }

    private DataPackageInputModel parseDataPackageModel(String cloudContentStr) {
        // Copies each objInfoMap entry as a string into buildMap, then passes id, name, ver, type
        // and resourceFileUrl straight to the builder.
        JSONObject cloudObj = JSONObject.parseObject(cloudContentStr);
        JSONObject objInfoMap = cloudObj.getJSONObject("objInfoMap");
        Set<String> keySet = objInfoMap.keySet();
        Map<String, String> buildMap = new HashMap<>(keySet.size());
        for(String key : keySet){
            buildMap.put(key, objInfoMap.getString(key));
        }
        return new DataPackageInputModel.Builder()
                .id(cloudObj.getString("id"))
                .name(cloudObj.getString("name"))
                .ver(cloudObj.getString("ver"))
                .type(cloudObj.getString("type"))
                .resourceFileUrl(cloudObj.getString("resourceFileUrl"))
                .objInfoMap(buildMap)
                .builder();
    }

    private void dealUnVisibleColumn() {
        int headMaxColumn = SerializationUtils.fromJsonString(this.getPageCache().get(this.CACHE_KEY_HEADMAXCOLUMN), Integer.class);
        int bodyMaxColumn = SerializationUtils.fromJsonString(this.getPageCache().get(this.CACHE_KEY_BODYMAXCOLUMN), Integer.class);

        // Example: a head width of 5 and a body width of 8 give maxColumn 8, so textfield8 through
        // textfield149 are hidden. A width of 150 or more hides nothing.
        int maxColumn = (headMaxColumn >= bodyMaxColumn) ? headMaxColumn : bodyMaxColumn;

        for (int k=maxColumn;k<SET_COLUMN_NUM;k++) {
            this.getView().setVisible(false, new String[]{ENTRY_TEXTFIELD + k});
        }
    }

    private void dealNotification() {
        // Each flag only ever holds "true", so each tip appears exactly when its flag was written.
        // Both tips can show together.
        String columnContentCache = this.getPageCache().get(this.CACHE_COLUMN_TOO_LONG);
        if (!StringUtils.isEmpty(columnContentCache)) {
            String columnFlag = SerializationUtils.fromJsonString(columnContentCache, String.class);
            if (COLUMN_TOO_LONG_FLAG.equals(columnFlag)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅预览150列数据。", "ExcelPreviewPlugin_2", "imsc-cc", new Object[0]));
            }
        }

        String rowContentCache = this.getPageCache().get(this.CACHE_ROW_IS_TOO_BIG);
        if (!StringUtils.isEmpty(rowContentCache)) {
            String rowFlag = SerializationUtils.fromJsonString(rowContentCache, String.class);
            if (ROW_IS_TOO_BIG_FLAG.equals(rowFlag)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅预览100000行数据。", "ExcelPreviewPlugin_3", "imsc-cc", new Object[0]));
            }
        }
    }

    private void getDataHeadExcel(DynamicObjectCollection dynamicObjects) {
        dynamicObjects.clear();
        for (int i = 0; i < HEAD_ROW_NUM + 1; i++) {
            // Reads rows 0 to 3 of headExcel; readExcel returned exactly these for start 0 and
            // limit 3.
            List<String> list = headExcel.get(i);
            DynamicObject dynamicObject = dynamicObjects.addNew();
            int columnSize = list.size();
            for (int j = 0; j < columnSize; j++) {
                if (j >= SET_COLUMN_NUM) {
                    break;
                }

                dynamicObject.set(ENTRY_TEXTFIELD + j, list.get(j));
            }

            if (columnSize > SET_COLUMN_NUM) {
                this.getPageCache().put(CACHE_COLUMN_TOO_LONG, SerializationUtils.toJsonString(COLUMN_TOO_LONG_FLAG));

            }
        }
    }

    private void dealHeadExcel(String previewFilePath, int start, int limit) {
        Map<String, Object> map = readExcel(previewFilePath, start, limit);
        // A null map means the file was missing; a map with no maxColumn means reading threw. Both
        // end in a KDException that aborts the preview.
        if (null == map || map.get(KEY_MAX_COLUMN) == null
                || kd.bos.dataentity.utils.StringUtils.isEmpty(String.valueOf(map.get(KEY_MAX_COLUMN))) || null == map.get(KEY_LIST_EXCEL)) {
            throw new KDException("read head excel fail");
        }

        headExcel = (List<List<String>>) map.get(KEY_LIST_EXCEL);
        this.getPageCache().put(this.CACHE_KEY_HEADMAXCOLUMN, SerializationUtils.toJsonString(map.get(KEY_MAX_COLUMN)));
    }

    private void dealExcel(String previewFilePath, int start, int limit) {
        // Skips HEAD_ROW_NUM + 1 = 4 rows, so the body starts right after the head. With a
        // non-zero start, readExcel returns every remaining row.
        Map<String, Object> map = readExcel(previewFilePath, start + HEAD_ROW_NUM + 1, 0);

        if (null == map || map.get(KEY_MAX_COLUMN) == null
                || kd.bos.dataentity.utils.StringUtils.isEmpty(String.valueOf(map.get(KEY_MAX_COLUMN))) || null == map.get(KEY_LIST_EXCEL)) {
            throw new KDException("read excel fail");
        }

        this.getPageCache().put(this.CACHE_KEY_BODYMAXCOLUMN, SerializationUtils.toJsonString(map.get(KEY_MAX_COLUMN)));
        listExcel = (List<List<String>>) map.get(KEY_LIST_EXCEL);
        int listExcelSize = listExcel.size();

        // A sheet with no rows after the head block is treated as an error.
        if (listExcelSize <= 0) {
            throw new KDException("listExcel row is error");
        }

    }

    private Map<String, Object> readExcel(String previewFilePath, int start, int limit) {
        if (!new File(previewFilePath).exists()) {
            logger.error("ExcelPreviewPlugin readExcelData previewFilePath : {}", previewFilePath);
            this.getView().showErrorNotification(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "ExcelPreviewPlugin_1", "imsc-cc", new Object[0]));
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        try {
            // headRowNumber(start) makes EasyExcel treat the first start rows as headers, so
            // dataList begins at row index start. Each row is a map from column index to cell
            // text.
            List<Map<Integer, String>> dataList = EasyExcel.read(new File(previewFilePath)).sheet(0).headRowNumber(start).doReadSync();
            List<List<String>> listTotal = new ArrayList<>(10);
            int maxColumn = 0;
            if (CollectionUtils.isNotEmpty(dataList)) {
                int i = 0;
                int limitIndex = dataList.size()-1;
                // For start 0 the loop reads rows 0..limit inclusive (limit 3 gives four rows).
                // For any other start it reads every returned row.
                if (start == 0) {
                    limitIndex = limit;
                }
                for (; i <= limitIndex; i++) {
                    Map<Integer, String> rowData = dataList.get(i);
                    List<String> cellList = new ArrayList<>(10);
                    // maxColumn ends as the cell count of the widest row read.
                    maxColumn = Math.max(rowData.size(), maxColumn);

                    // Cells are appended in the map's iteration order, and the column-index keys
                    // are dropped.
                    for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                        cellList.add(entry.getValue());
                    }
                    listTotal.add(cellList);
                }
            }

            map.put(KEY_MAX_COLUMN, maxColumn);
            map.put(KEY_LIST_EXCEL, listTotal);
            return map;
        } catch (Exception e) {
            logger.error("读取文件失败 ：", e);
            // On an exception the map is still empty, so both callers treat this as a read
            // failure.
            return map;
        }
    }
}
