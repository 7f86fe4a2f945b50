/*
 * Handles Excel sub-packages: a single .xlsx file, or a zip whose contents are .xlsx workbooks.
 * Zip packages are read from a folder next to the package that has the package's name minus its
 * extension; isZipFileNeedUnzip asks for that unpacking. Checking adds format rules on top of the
 * base class checks. Installing checks import permission, uploads each workbook to the file
 * service, then runs a batch standard import. Data modification rewrites each workbook in place
 * through ExcelTableHelper and ExcelSheetHandler, keeping a backup of the original file.
 */
package kd.imsc.cc.business.install.excel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.KdXkIprmException;

/**
 * @Description excel数据包处理器实现类
 */
public class ExcelSubPackageHandlerImpl extends AbstractSubPackageHandler {

    private static final Log logger = LogFactory.getLog(ExcelSubPackageHandlerImpl.class);

    /**
     * Matched with a case-sensitive endsWith, so a name ending in ".XLSX" is not accepted.
     */
    private static final String XLSX = ".xlsx";

    /**
     * These three keys name the import options put in the map that is passed to
     * StdImportHelper.batchExecuteExcelImport.
     */
    private static final String KEY_FIELDS = "keyfields";

    private static final String ISOVERRIDEENTRY = "isoverrideentry";

    private static final String DATAIMPORTTYPE = "dataimporttype";
    
    public static final String CUSTOM = "custom";

    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        // The base check runs first, and a failed result from it is returned unchanged, without
        // the Excel-specific checks.
        SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        logger.info("开始Excel格式数据包{}特定检查!", configInfo.getFileName());
        if (!IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName()) && !configInfo.getFileName().endsWith(XLSX)) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许zip或xlsx格式。", "ExcelSubPackageHandlerImpl_0",
                    "imsc-cc", new Object[0]), configInfo.getFileName()));
            return checkResult;
        }
        if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
            File dataFilePath = new File(configInfo.getFileDirectory());
            File dataPackageDirectory = new File(dataFilePath.getAbsoluteFile()
                    + File.separator + IprmFileUtils.getFileNameWithOutExtension(configInfo.getFileName()));
            // Every entry in the unpacked folder must end in .xlsx, and the first one that does
            // not fails the check. An empty folder passes.
            File[] dataFiles = dataPackageDirectory.listFiles();
            for(int i = 0; i < dataFiles.length; i++) {
                File dataFile = dataFiles[i];
                if(!dataFile.getName().endsWith(XLSX)) {
                    checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许xlsx格式。", "ExcelSubPackageHandlerImpl_1",
                            "imsc-cc", new Object[0]), configInfo.getFileName()));
                    return checkResult;
                }
            }

        }
        checkResult.setSuccess(true);
        return checkResult;
    }

    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo installInfo) {
        SubDataInstallResult installResult = new SubDataInstallResult(configInfo.getFileName());

        String formId = installInfo.getFormId();
        // Permission is checked before any upload, so nothing reaches the file service for a form
        // the user cannot import into.
        if (!PermissionHelper.hasImportPermission(formId)) {
            installResult.setSuccess(false);
            installResult.setError(String.format(ResManager.loadKDString("引入失败，可能未开放该业务对象的引入操作或用户没有引入权限。请尝试更换登录用户或" +
                            "分配该业务对象的权限之后再试。", "ExcelSubPackageHandlerImpl_2", "imsc-cc", new Object[0]),
                    installInfo.getName()));
            return installResult;
        }
        List<Map<String, String>> fileInfoList = null;
        try {
            // An upload failure raised as KdXkIprmException becomes a failed result carrying the
            // exception message.
            fileInfoList = uploadExcelsIntoFileService(configInfo.getFileName(), configInfo.getFileDirectory(), installInfo);
        } catch (KdXkIprmException e) {
            installResult.setSuccess(false);
            installResult.setError(e.getMessage());
            return installResult;
        }
        if(fileInfoList == null || fileInfoList.isEmpty()) {
            installResult.setError(ResManager.loadKDString("执行标准引入失败，子包上传临时文件异常。", "ExcelSubPackageHandlerImpl_3",
                    "imsc-cc", new Object[0]));
            return installResult;
        }
        Map<String, String> excelMap = new HashMap<>();
        excelMap.put(KEY_FIELDS, installInfo.getKeyFields());
        // Entry override is always on for this import.
        excelMap.put(ISOVERRIDEENTRY, String.valueOf(true));
        excelMap.put(DATAIMPORTTYPE, installInfo.getDataImportType());
        // 使用自定义页面时，使用自定义页面的引入。
        String pageType = CUSTOM.equals(installInfo.getPageType().trim()) ? installInfo.getCustomPage() : installInfo.getPageType();
        // A page type of "custom", compared after trimming, is replaced by the configured custom
        // page. Any other page type is passed as given.
        SubDataInstallResult importResult = StdImportHelper.batchExecuteExcelImport(
                fileInfoList,
                formId,
				installInfo.getPageEnterParam(),
                //启用自定义页面引入
				pageType,
                excelMap);
        // The result carries the sub-package's own name (not an inner workbook's), as the load form matches rows on it.
        importResult.setFileName(configInfo.getFileName());
        return importResult;
    }

    @Override
    public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult result) {
        if (configInfo == null) {
            return;
        }
        // Workbooks are only rewritten when isModifySourceData accepts the result. Otherwise the
        // files are left untouched.
        if (!isModifySourceData(result)) {
            return;
        }
        try {
            if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
                File xlsxDirectory = new File(new File(configInfo.getFileDirectory()) + File.separator + IprmFileUtils.getFileNameWithOutExtension(configInfo.getFileName()));
                File[] listFiles = xlsxDirectory.listFiles();
                // Each file in the unpacked folder is modified in turn, using the same replacement
                // map.
                for (int i = 0; i < listFiles.length; i++) {
                    simpleExcelFileModify(result.getReplaceRegMap(), listFiles[i]);
                }
            } else {
                simpleExcelFileModify(result.getReplaceRegMap(), new File(new File(configInfo.getFileDirectory()) + File.separator + configInfo.getFileName()));
            }
        } catch (IOException e) {
            // An IOException is logged and not passed on. In a zip, files modified before the
            // failure keep their changes.
            logger.error("数据修正失败", e);
        }
    }

    @Override
    public boolean isZipFileNeedUnzip() {
        return true;
    }


    /**
     * @Description 上传Excel文件至文件服务。
     * @Return java.util.List<java.util.Map<java.lang.String, java.lang.String>>
     */
    private List<Map<String, String>> uploadExcelsIntoFileService(String fileName, String filePath, SubDataInstallInfo installInfo) throws KdXkIprmException {
        // Zip packages are uploaded from their unpacked folder, and a plain .xlsx is uploaded from
        // the package directory.
        if (IprmFileUtils.isFileZipFormatWithFileName(fileName)) {
            File xlsxDirectory = new File(new File(filePath) + File.separator + IprmFileUtils.getFileNameWithOutExtension(fileName));
            return StdImportHelper.handlerMultipleXlsxZipFile(xlsxDirectory, installInfo.getFormId());
        }
        return StdImportHelper.handleSimpleExcelIntoFileService(new File(filePath + File.separator + fileName), installInfo.getFormId());
    }

    /**
     * @Description 单一Excel文件数据修正。
     * @Return void
     */
    private void simpleExcelFileModify(Map<String, Object> entrySet, File srcFile) throws IOException {
        // The original file is kept as "<name>_bak", replacing an older backup. The modified copy
        // "new_<name>" then takes the original name. A failed move throws.
        ExcelSheetHandler sheetHandler = new ExcelSheetHandler(entrySet);
        File newFile = ExcelTableHelper.readExcelDataByModify(srcFile, sheetHandler);
        if (newFile != null && newFile.exists()) {
            String absolutePath = srcFile.getAbsolutePath();
            // The backup move is done first, because the second move has no REPLACE_EXISTING and
            // would fail while the original still exists.
            Files.move(srcFile.toPath(), new File(absolutePath + "_bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(newFile.toPath(), srcFile.toPath());
            logger.info("bakUp and renameTo {}", absolutePath);
        }
    }

}
