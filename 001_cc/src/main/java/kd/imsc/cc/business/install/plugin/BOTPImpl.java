/*
 * Imports a business-flow conversion rule file from the sub-package directory. It checks the
 * current user's permissions on the form named by the install info, then stores the file in the
 * temporary file cache to get a URL. It hands that URL to BOTPFileUtil.uploadRule and records the
 * outcome as a one-item result. Any exception along the way is logged and reported as a single
 * failed item.
 */
package kd.imsc.cc.business.install.plugin;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * 业务流程(BOTP)规则导入实现类
 */
public class BOTPImpl extends AbstractSubPackageHandler {

    private static final Log logger = LogFactory.getLog(BOTPImpl.class);

    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        SubDataInstallResult result = new SubDataInstallResult(configInfo.getFileName());
        // The path is the directory, the platform separator, then the file name. A missing file
        // makes the FileInputStream constructor throw, which lands in the catch below.
        String filePath = String.format("%s%s%s", configInfo.getFileDirectory(), File.separator, configInfo.getFileName());
        try (InputStream inputStream = new FileInputStream(filePath)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(info.getFormId());
            String entityName = entityType.getDisplayName().toString();
            // The three permission item IDs are passed together to the check. When it fails, item2
            // carries the message, and the result is returned with only the error set.
            Tuple<Boolean, String> checkPermissionTuple = PermissionHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), entityType.getAppId(), info.getFormId(), entityName, "47150e89000000ac", "47156aff000000ac", "4715a0df000000ac");
            boolean hasPermissions = checkPermissionTuple.item1;
            if (!hasPermissions) {
                result.setError(checkPermissionTuple.item2);
                return result;
            }
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 临时文件缓存5小时，相对路径时补全域名上下文
            String bosUploadUrl = cache.saveAsUrl(configInfo.getFileName(), inputStream, 5 * 3600);
            // A returned URL that starts with tempfile and contains no http is treated as relative
            // and prefixed with the domain context URL, so the rule uploader gets an absolute
            // address.
            if (bosUploadUrl.startsWith("tempfile") && !bosUploadUrl.contains("http")) {
                String contextUrl = UrlService.getDomainContextUrl();
                bosUploadUrl = contextUrl + "/" + bosUploadUrl;
            }

            BOTPFileUtil fileUtil = new BOTPFileUtil("cr");
            JSONObject importResult = new JSONObject();
            // Seeding ERROR with an empty string means get("ERROR").toString() below has a value
            // to read even when a failed upload sets no message.
            importResult.put("ERROR", "");

            boolean success = fileUtil.uploadRule(bosUploadUrl, importResult);
            if (!success) {
                result.setSuccess(false);
                // On both upload outcomes the file counts as one item, so total is 1 and failed is
                // 1 or 0.
                result.setTotal(1);
                result.setFailed(1);
                result.append(importResult.get("ERROR").toString());
                result.append("\n");
            } else {
                result.setSuccess(true);
                result.setTotal(1);
                result.setFailed(0);
            }
        } catch (Exception e) {
            String errorMsg = String.format(ResManager.loadKDString("“%1$s”文件导入失败，失败原因：%2$s。", "BOTPImpl_0", "imsc-cc"), info.getFormId(), e.getMessage());
            logger.error(errorMsg, e);

            result.setTotal(1);
            result.setFailed(1);
            result.setError(errorMsg);
            return result;
        }
        return result;
    }

    @Override
    public boolean isZipFileNeedUnzip() {
        return false;
    }
}
