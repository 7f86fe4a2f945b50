/*
 * Base sub-package handler that supplies the shared pre-install check, a no-op modify hook, an
 * unzip helper and a test for whether replacement data applies. checkSubDataPackageFile runs its
 * checks in a fixed order and returns a localized failure at the first one that fails. The checks
 * are: config present, file name present and directory present. Zip names then need a non-empty
 * directory and an optional unzip; other names need the file itself to exist. Last, install info
 * with a form id must be present. Subclasses decide whether zips are unzipped and implement the
 * actual install.
 */
package kd.imsc.cc.business.install;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;

/**
 * @Description 子数据包处理抽象类
 */
public abstract class AbstractSubPackageHandler implements ISubPackageHandler {

    private static final Log logger = LogFactory.getLog(AbstractSubPackageHandler.class);

    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        SubDataCheckResult checkResult = new SubDataCheckResult();
        // This check must come before the log line, which reads fields of configInfo.
        if (configInfo == null) {
            checkResult.setFail(ResManager.loadKDString("子包配置信息为空。", "AbstractSubPackageHandler_0", "imsc-cc" ));
            return checkResult;
        }
        logger.info("开始数据包{}基础检查，数据包存放文件夹路径为{}!", configInfo.getFileName(), configInfo.getFileDirectory());
        if (StringUtils.isEmpty(configInfo.getFileName())) {
            checkResult.setFail(ResManager.loadKDString("子包的文件名为空。", "AbstractSubPackageHandler_1", "imsc-cc"));
            return checkResult;
        }

        if (!IprmFileUtils.isFileExistWithFilePath(configInfo.getFileDirectory())) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”存放路径为空或不存在。", "AbstractSubPackageHandler_2", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }
        // A zip name is checked against the directory contents rather than the zip file path.
        if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
            if (IprmFileUtils.isFileDirectoryEmptyWithFilePath(configInfo.getFileDirectory())) {
                checkResult.setFail(String.format(ResManager.loadKDString("解压后子包“%1$s”文件存放路径为空。", "AbstractSubPackageHandler_3", "imsc-cc"), configInfo.getFileName()));
                return checkResult;
            }
            // The subclass decides through isZipFileNeedUnzip; when it returns true, the archive
            // at directory plus separator plus file name is unpacked, and an IOException becomes a
            // failure result instead of propagating.
            if (isZipFileNeedUnzip()) {
                try {
                    unzipSubPackage(configInfo.getFileDirectory() + File.separator + configInfo.getFileName());
                } catch (IOException e) {
                    checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”解压失败。", "AbstractSubPackageHandler_4", "imsc-cc"), configInfo.getFileName()));
                    return checkResult;
                }
            }
        } else {
            // For non-zip names the full path is checked, so the file itself must exist inside the
            // directory.
            String subFilePath = configInfo.getFileDirectory() + File.separator + configInfo.getFileName();
            if (!IprmFileUtils.isFileExistWithFilePath(subFilePath)) {
                checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1s”文件不存在。", "AbstractSubPackageHandler_5", "imsc-cc"), subFilePath));
                return checkResult;
            }
        }
        if (configInfo.getInstallInfo() == null) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1s”没有具体安装配置文件。", "AbstractSubPackageHandler_6", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }
        SubDataInstallInfo installInfo = configInfo.getInstallInfo();
        // 安装地址的表单标识不能为空。
        if (StringUtils.isEmpty(installInfo.getFormId())) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1s”未安装到指定页面单据标识中。", "AbstractSubPackageHandler_7", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }
        // Reached only when every earlier check has passed.
        checkResult.setSuccess(true);
        return checkResult;
    }

    /**
     * Default does nothing, so handlers with no modification logic can inherit it as is.
     */
    @Override
    public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult result) {
        // 空方法，具体子类根据实际情况进行相关业务逻辑处理。
    }

    protected void unzipSubPackage(String filePath) throws IOException {
        IprmFileUtils.unzipPackage(new File(filePath));
    }

    /**
     * True only when the result is non-null, marked for both install and replace, and carries a
     * non-empty replaceRegMap. For example, install and replace both true but an empty map gives
     * false.
     */
    protected boolean isModifySourceData(DataPackageModifyResult result) {
        if (result == null || !result.isInstall() || !result.isReplace()) {
            return false;
        }
        Map<String, Object> replaceRegMap = result.getReplaceRegMap();
        return replaceRegMap != null && !replaceRegMap.isEmpty();
    }
}
