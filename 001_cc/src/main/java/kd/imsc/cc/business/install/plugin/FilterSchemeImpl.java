/*
 * Handles a filter-scheme sub-package that is a single JSON file. The check step adds a .json
 * suffix test on top of the base checks. The install step reads the file as UTF-8 and parses it,
 * then pulls out the route key, main data and multilingual data objects. It passes them to
 * FilterSchemeHelper.filterSchemeImport and returns that result. Each read or parse problem ends
 * the install early with an error on the result.
 */
package kd.imsc.cc.business.install.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

import org.apache.commons.io.FileUtils;

public class FilterSchemeImpl extends AbstractSubPackageHandler {

    private static final Log logger = LogFactory.getLog(FilterSchemeImpl.class);

    /**
     * 文件后缀名
     */
    private static final String FORMAT = ".json";

    /**
     * This is the literal top-level key read for the route key, so data files must use exactly
     * this spelling.
     */
    private static final String ROUTE_KEY = "routKey";

    private static final String MAIN_DATA = "mainData";

    private static final String MULTI_TEXT = "multiText";

    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        logger.info("开始过滤方案数据包 {} 的特定检查!", configInfo.getFileName());

        // endsWith is case-sensitive, so a name ending in .JSON is rejected.
        if (!configInfo.getFileName().endsWith(FORMAT)) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，异常原因：只允许JSON格式。", "FilterSchemeImpl_0", "imsc-cc"),
                    configInfo.getFileName()));
            return checkResult;
        }

        checkResult.setSuccess(true);
        return checkResult;
    }

    /**
     * 子数据包导入
     *
     * @param configInfo 子数据包配置信息
     * @param info       子数据包安装信息
     * @return 子数据包导入结果
     */
    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        // The file name is taken only when configInfo is non-null, so a null argument still gets a
        // result object carrying the error.
        SubDataInstallResult result = new SubDataInstallResult(configInfo == null ? "" : configInfo.getFileName());
        if (configInfo == null || info == null) {
            result.setError(ResManager.loadKDString("启动安装入参异常", "FilterSchemeImpl_1", "imsc-cc"));
            return result;
        }

        // 获取数据
        String dataStr = readSubDataFromStorage(new File(configInfo.getFileDirectory() + File.separator + configInfo.getFileName()));
        // Covers both an unreadable file, for which readSubDataFromStorage returns null after
        // logging, and a file with no content.
        if (StringUtils.isEmpty(dataStr)) {
            result.setError(String.format(ResManager.loadKDString("读取文件“%1$s”出现异常。", "FilterSchemeImpl_2", "imsc-cc"), configInfo.getFileName()));
            return result;
        }

        JSONObject dataObj = null;
        try {
            dataObj = JSON.parseObject(dataStr);
        } catch (JSONException e) {
            result.setError(String.format(ResManager.loadKDString("文件【%1$s】转换JSON异常", "FilterSchemeImpl_3", "imsc-cc"), configInfo.getFileName()));
            return result;
        }

        // A null or empty object such as {} gets the same conversion error as a parse exception.
        if (dataObj == null || dataObj.isEmpty()) {
            result.setError(String.format(ResManager.loadKDString("文件【%1$s】转换JSON异常", "FilterSchemeImpl_3", "imsc-cc"), configInfo.getFileName()));
            return result;
        }

        // Absent keys give null here. They are not checked in this class but are rejected by the
        // helper's own validation, except a null multiText, which only means no text rows are
        // imported.
        String routeKey = dataObj.getString(ROUTE_KEY);
        JSONObject mainDataObj = dataObj.getJSONObject(MAIN_DATA);
        JSONObject multiTextObj = dataObj.getJSONObject(MULTI_TEXT);

        return FilterSchemeHelper.filterSchemeImport(configInfo.getFileName(), routeKey, mainDataObj, multiTextObj);
    }

    /**
     * 是否需要解压
     *
     * @return boolean
     */
    @Override
    public boolean isZipFileNeedUnzip() {
        return false;
    }

    /**
     * 读取文件中的数据
     */
    private String readSubDataFromStorage(File file) {
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            logger.error("读取文件名称{}异常", file.getAbsolutePath(), e);
        }
        return null;
    }
}
