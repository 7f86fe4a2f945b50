/*
 * Installs a print-template data package by streaming the package file, unopened as a zip, into
 * the print platform's template importer and turning the importer's result map into an install
 * result. The check step runs the inherited check and adds only a log line. Totals come from the
 * importer's own template count rather than from the file, so one file can report several
 * templates. Missing and unreadable files end up as an error on the result instead of an
 * exception.
 */
package kd.imsc.cc.business.install.plugin;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

public class PrintTplImpl extends AbstractSubPackageHandler{
	
	
	private static final Log logger = LogFactory.getLog(PrintTplImpl.class);
	private static final String BIZ = "bos-print-business";
	@Override
	public boolean isZipFileNeedUnzip() {
		return false;
	}
	@Override
	public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
		SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
		if(!checkResult.isSuccess()) {
			return checkResult;
		}
		logger.info("开始打印模板数据包 {} 特定检查!", configInfo.getFileName());
		checkResult.setSuccess(true);
		return checkResult;
	}

	@Override
	public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
		// The result is keyed by the file name and filled in on every path below.
		SubDataInstallResult result = new SubDataInstallResult(configInfo.getFileName());

		//import
		PrintTplImpExp impExpService = new PrintTplImpExp();
		// The path is the configured directory and file name joined with the platform separator.
		String fileName = configInfo.getFileDirectory() + File.separator + configInfo.getFileName();
		// Try-with-resources closes the stream whether the import succeeds, returns early or
		// throws.
		try(InputStream inputStream = new FileInputStream(fileName)){
			Map<String, Object> impResultMap = impExpService.doImport(inputStream);
			// A null or empty map means nothing could be parsed, so the file is counted as one
			// failed item.
			if(impResultMap == null || impResultMap.isEmpty()) {
				result.setSuccess(false);
				result.setTotal(1);
				result.setFailed(1);
				result.append(ResManager.loadKDString("打印模板解析失败，请检查模板格式是否正确。", "PrintTplImpl_0", "imsc-cc", new Object[0]));
				return result;
			}

			logger.info("PrintTplMetaXml response {}", JSON.toJSONString(impResultMap));
			int success = (Integer) impResultMap.get("success");
			int count = (Integer)impResultMap.get("count");
			List<String> errMsg = new ArrayList<>();
			if(impResultMap.get("message") != null){
				errMsg = (List)impResultMap.get("message");
			}
			// A zero count is reported as a parse failure with the importer's messages appended
			// one per line; with success also zero the next check does not fire.
			if(count == 0) {
				result.setSuccess(false);
				String showMsg = ResManager.loadKDString("打印模板解析失败，请检查模板格式是否正确。", "PrintTplImpl_0", "imsc-cc", new Object[0]);
				showMsg = showMsg + "\n" + StringUtils.join(errMsg.toArray(), "\n");
				result.append(showMsg);
			}
			// Partial import: with count 5 and success 3 the message reads 5 templates, 3
			// imported, followed by the joined reasons.
			if(success != count) {
				result.setSuccess(false);
				String showMsg = ResManager.loadKDString("导入完成。共%1$s个模板，成功导入%2$s个。失败原因：\n%3$s", "PrintTplImpl_1", "imsc-cc", new Object[0]);
				showMsg = String.format(showMsg, count, success, StringUtils.join(errMsg.toArray(), "\n"));
				result.append(showMsg);
			}

			// Failed is the difference, so count 5 and success 3 gives total 5 and failed 2.
			result.setTotal(count);
			result.setFailed(count - success);
		}catch(FileNotFoundException e) {
			logger.error(e);
			result.setError(ResManager.loadKDString("打印模板文件不存在。", "PrintTplImpl_2", "imsc-cc", new Object[0]));
		}catch(IOException e) {
			logger.error(e);
			result.setError(ResManager.loadKDString("打印模板文件读取异常，请检查模板文件是否存在。", "PrintTplImpl_3", "imsc-cc", new Object[0]));
		}
		return result;
	}

	@Override
	public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult result) {
	}

}
