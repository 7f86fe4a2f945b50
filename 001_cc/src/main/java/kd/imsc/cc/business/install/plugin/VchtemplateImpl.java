/*
 * Installs a voucher-template package by uploading the file to the temporary file cache and asking
 * the remote voucher template service to import it for one accounting organization. The
 * organization comes from the configuration's data-transfer map, which subPackageDataModify fills
 * from the modification result's replacement of the org entry. Without that map, or without an org
 * in it, installPacket fails before touching the file. The whole file is counted as a single item,
 * so totals are always 1 and failed is 0 or 1.
 */
package kd.imsc.cc.business.install.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.utils.CommonUtils;

public class VchtemplateImpl extends AbstractSubPackageHandler {

	private static final Log logger = LogFactory.getLog(VchtemplateImpl.class);
	/**
	 * 凭证模版导入核算组织-修改意见key
	 */
	private static final String ORG = "org";
	/**
	 * 凭证模版导入核算组织编码-修改意见key
	 */
	private static final String ORG_NUMBER = "org_number";

	@Override
	public boolean isZipFileNeedUnzip() {
		// Returning false means the package file is handed to the remote service whole.
		return false;
	}

	@Override
	public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo subDataConfigureInfo) {
		SubDataCheckResult checkResult = super.checkSubDataPackageFile(subDataConfigureInfo);
		if(!checkResult.isSuccess()) {
			return checkResult;
		}
		 logger.info("开始凭证模板数据包 {} 特定检查!", subDataConfigureInfo.getFileName());
		checkResult.setSuccess(true);
		return checkResult;
	}

	@Override
	public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo installInfo) {
		SubDataInstallResult result = new SubDataInstallResult(configInfo.getFileName());
		// The result starts as failed and only a remote reply with success true flips it.
		result.setSuccess(false);
		Map<String, Object> dataTransferMap = configInfo.getDataTransferMap();
		// Each failure path below sets total 1 and failed 1 and appends a localized reason.
		if (dataTransferMap != null && !dataTransferMap.isEmpty()) {
			Object org = dataTransferMap.get(ORG);
			if (org == null) {
				result.setTotal(1);
				result.setFailed(1);
				result.append(
						ResManager.loadKDString("导入失败，失败原因：获取“导入核算组织”失败。", "VchtemplateImpl_1", "imsc-cc", new Object[0]));
				return result;
			}
			// 核算组织
			Long orgId = Long.parseLong(org.toString());
			//开始资源导入
			String fileName = configInfo.getFileDirectory() + File.separator + configInfo.getFileName();
			try(FileInputStream inputStream = new FileInputStream(fileName)){
				// The service receives a URL rather than the stream; the cached copy gets a
				// lifetime argument of 60*60*5 = 18000.
				String fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
						.saveAsFullUrl(configInfo.getFileName(), inputStream, 60*60*5);
				// The reply is expected as a JSON string with a boolean success and, on failure,
				// an optional reason.
				String importResultStr = (String) DispatchServiceHelper.invokeBizService("fi", "ai",
					"VchTemplateOperateService", "importVchTemplate", new Object[] {fileUrl, orgId });
				logger.info("凭证模板导入|结果|{}",importResultStr);
				JSONObject importResult = JSON.parseObject(importResultStr);
				// A reply that is not JSON-null but lacks success is treated the same as no reply.
				if (null == importResult || null == importResult.get("success")) {
					result.setTotal(1);
					result.setFailed(1);
					result.append(ResManager.loadKDString("导入失败，失败原因：没有获取到导入结果。",
							"VchtemplateImpl_2", "imsc-cc", new Object[0]));
					return result;
				}
				if (importResult.getBoolean("success")) {
					result.setSuccess(true);
					result.setTotal(1);
					result.setFailed(0);
				} else {
					// A missing reason is replaced with an empty string so the formatted message
					// still has no literal null.
					result.append(String.format(ResManager.loadKDString("凭证模板导入失败，请检查文件内容，%s",
							"VchtemplateImpl_3", "imsc-cc", new Object[0]),
							importResult.get("reason") == null ? "" : importResult.getString("reason")));
					result.setTotal(1);
					result.setFailed(1);
				}
			}catch (Exception e) {
				logger.error(e);
				result.append(CommonUtils.getExceptionDetailInfo(e));
				result.setTotal(1);
				result.setFailed(1);
			}
			return result;
		}
		// Reached only when the transfer map is null or empty, so the user is asked to fill in the
		// organization.
		result.setTotal(1);
		result.setFailed(1);
		result.append(ResManager.loadKDString("导入失败，修改意见：请填写“导入核算组织”。", "VchtemplateImpl_0",
				"imsc-cc", new Object[0]));
		return result;
	}

	@Override
	public void subPackageDataModify(SubDataConfigureInfo subDataConfigureInfo, DataPackageModifyResult modifyResult) {
		// Nothing is changed unless the inherited check says the source data is being modified.
		if (!isModifySourceData(modifyResult)) {
			return;
		}

		Map<String, Object> replaceRegMap = modifyResult.getReplaceRegMap();
		Object orgObj = replaceRegMap.get(ORG);
		if (orgObj == null) {
			return;
		}
		// The org entry is expected to be a map whose new_data holds the replacement organization
		// object.
		Map<String, Object> orgMap = (HashMap) orgObj;
		Object dataValue = orgMap.get("new_data");
		if (dataValue == null) {
			return;
		}
		// 转换核算组织：记录主键和编码
		DynamicObject newObj = (DynamicObject) dataValue;
		Map<String,Object> transFormMap = new HashMap<>();
		transFormMap.put(ORG,newObj.getPkValue());
		transFormMap.put(ORG_NUMBER,newObj.get("number"));
		// The transfer map is replaced outright, holding only the new org primary key and its
		// number, which installPacket later reads.
		subDataConfigureInfo.setDataTransferMap(transFormMap);

	}

}
