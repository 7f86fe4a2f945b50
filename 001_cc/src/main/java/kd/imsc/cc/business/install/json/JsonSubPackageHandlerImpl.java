/*
 * Handles JSON data sub-packages in three flows. The check runs the inherited checks, then
 * requires a ".json" file name and a configured compare key. The install reads the file as UTF-8
 * and parses it into one object. It takes out "entityType" and hands the remaining top-level keys
 * to JsonImportHelper in rollback or resume mode, then maps the returned record onto a
 * SubDataInstallResult. Data modification applies the replacement rules, through JsonSheetHandler,
 * to the single file or to every file in the unzip directory, and swaps each rewritten copy in for
 * its original.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

import org.apache.commons.io.FileUtils;

/**
 * 处理json数据导入
 *
 */
public class JsonSubPackageHandlerImpl extends AbstractSubPackageHandler {
	private static final Log logger = LogFactory.getLog(JsonSubPackageHandlerImpl.class);
	private static final String JSON_FORMAT = ".json";

	/**
	 * 子数据包检查：文件后缀合法性及基础资料比较键
	 *
	 * @param configInfo
	 *            配置信息
	 * @return 检查结果：包含错误信息
	 */
	@Override
	public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
		// The inherited checks run first, and a failure from them is returned unchanged without
		// the JSON-specific checks.
		SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
		if (!checkResult.isSuccess()) {
			return checkResult;
		}
		logger.info("开始Json格式数据包 {} 特定检查!", configInfo.getFileName());
		// json文件是否合法
		if (!configInfo.getFileName().endsWith(JSON_FORMAT)) {
			checkResult.setFail(String.format(
					ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许JSON格式。", "JsonSubPackageHandlerImpl_0", "imsc-cc"),
					configInfo.getFileName()));
			return checkResult;
		}
		// 未配置基础资料比较键
		if (configInfo.getInstallInfo().getCompareKey() < 0) {
			checkResult.setFail(String.format(
					ResManager.loadKDString("子数据包“%1$s”未说明对象序列化时基础资料如何配置。",
							"JsonSubPackageHandlerImpl_1", "imsc-cc"),
					configInfo.getFileName()));
			return checkResult;
		}
		checkResult.setSuccess(true);
		return checkResult;
	}

	/**
	 * 安装具体子数据包
	 *
	 * @param configInfo
	 *            安装配置信息
	 * @param info
	 *            安装信息【基础资料比较键、关键字段】
	 * @return 安装结果信息(总数、失败数、异常信息)
	 */
	@Override
	public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
		// The file name is null-guarded so the result can be built before the inputs are
		// validated.
		SubDataInstallResult result = new SubDataInstallResult(configInfo == null ? "" : configInfo.getFileName());
		if (configInfo == null || info == null) {
			result.setError(ResManager.loadKDString("安装入参异常，请重新启动。", "JsonSubPackageHandlerImpl_2", "imsc-cc"));
			return result;
		}
		String keyFields = info.getKeyFields();
		// Falls back to "id" as the key field when the install info gives none or an empty string.
		if (StringUtils.isEmpty(keyFields)) {
			keyFields = "id";
		}
		String dataStr = readSubDataFromStorage(configInfo);
		// An empty file and an IO failure, which readSubDataFromStorage turns into null, both end
		// up as this read error.
		if (StringUtils.isEmpty(dataStr)) {
			result.setError(String.format(
					ResManager.loadKDString("文件“%1$s”读取异常。", "JsonSubPackageHandlerImpl_3", "imsc-cc"),
					configInfo.getFileName()));
			return result;
		}
		JSONObject dataObj = null;
		try {
			// Only a JSONException from parsing is caught and reported.
			dataObj = JSON.parseObject(dataStr);
		} catch (JSONException e) {
			result.setError(String.format(
					ResManager.loadKDString("文件“%1$s”转换JSON异常。", "JsonSubPackageHandlerImpl_4", "imsc-cc"),
					configInfo.getFileName()));
			return result;
		}
		if (StringUtils.isEmpty(dataObj.getString("entityType"))) {
			result.setError(String
					.format(ResManager.loadKDString(
							"没有获取到文件“%1$s”中的实体类型entityType，文件可能被窜改或已损坏，请检查。", "JsonSubPackageHandlerImpl_5",
							"imsc-cc"),
							configInfo.getFileName()));
			return result;
		}
		// entityType is read and then removed from the object, so that every remaining top-level
		// key is treated as a record id by the import helper.
		String entry = dataObj.getString("entityType");
		dataObj.remove("entityType");
		Set<String> idSet = dataObj.keySet();
		JsonInstallingInfoRecord infoRecord = null;
		// A sync mode of 1 selects batch rollback; any other value selects resume mode.
		if (configInfo.getSynMode() == 1) {
			// 错误回滚
			infoRecord = JsonImportHelper.synOnBatchRollbackMode(dataObj, entry, idSet, keyFields,
					info.getCompareKey());
		} else {
			infoRecord = JsonImportHelper.synOnBatchResumeMode(dataObj, entry, idSet, keyFields,
					info.getCompareKey());
		}
		// 安装结果过滤
		if (infoRecord == null) {
			result.setError(ResManager.loadKDString("JSON导入失败，请检查数据。", "JsonSubPackageHandlerImpl_6", "imsc-cc"));
			return result;
		}

		// On failure, the failed and total counts are read from the record's param map under
		// "failCount" and "totalSize" as Integer.
		if (!infoRecord.isSuccess()) {
			result.setSuccess(false);
			result.setFailed((Integer) infoRecord.getParam().get("failCount"));
			result.setTotal((Integer) infoRecord.getParam().get("totalSize"));
			// 当执行JSON安装失败时
			result.setError(infoRecord.getErrorStr());
			return result;
		}
		// On success only the total comes from the record; the failed count is forced to 0.
		result.setTotal((Integer) infoRecord.getParam().get("totalSize"));
		result.setFailed(0);
		return result;
	}

	// 对JSON文件进行数据文件修正
	@Override
	public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult result) {
		// Returns without changes unless the inherited isModifySourceData accepts the modify
		// result.
		if (configInfo == null || !isModifySourceData(result)) {
			return;
		}
		try {
			// For a zip package, every entry of the directory named after the archive without its
			// extension, under the package directory, is modified in turn.
			if (IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
				// zip格式，解压目录以压缩包名称（不含扩展名）命名
				File xlsxDirectory = new File(new File(configInfo.getFileDirectory()) + File.separator
						+ IprmFileUtils.getFileNameWithOutExtension(configInfo.getFileName()));
				File[] listFiles = xlsxDirectory.listFiles();
				// 遍历文件夹下文件,进行相应的数据替换操作
				for (int i = 0; i < listFiles.length; i++) {
					simpleJSONFileModify(result.getReplaceRegMap(), listFiles[i]);
				}
			} else {
				simpleJSONFileModify(result.getReplaceRegMap(), new File(
						new File(configInfo.getFileDirectory()) + File.separator + configInfo.getFileName()));
			}
		} catch (IOException e) {
			logger.error("数据修正失败", e);
		}
	}

	/**
	 * Always true: zip packages of this type are unzipped before further handling.
	 */
	@Override
	public boolean isZipFileNeedUnzip() {
		return true;
	}

	/**
	 * 把.json文件中数据读取为字符串
	 *
	 * @param configInfo
	 *            配置信息
	 * @return 文件内容，读取失败时为null
	 */
	private String readSubDataFromStorage(SubDataConfigureInfo configInfo) {
		// Builds the same directory-plus-file-name path that the non-zip branch of
		// subPackageDataModify uses.
		File file = new File(configInfo.getFileDirectory() + File.separator + configInfo.getFileName());
		try {
			return FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			// Returns null instead of rethrowing; installPacket reports that as a read error.
			logger.error("读取文件名称{}异常", file.getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * json文件简单修正
	 *
	 * @param entrySet
	 *            替换规则
	 * @param srcFile
	 *            源文件
	 * @throws IOException
	 */
	private void simpleJSONFileModify(Map<String, Object> entrySet, File srcFile) throws IOException {
		// The helper writes a modified copy using these replacement rules and returns that copy,
		// or null.
		JsonSheetHandler sheetHandler = new JsonSheetHandler(entrySet);
		File newFile = JsonImportHelper.readJSONDataByModify(srcFile, sheetHandler);
		// With no new file the source file stays exactly as it was and no backup is made.
		if (newFile == null || !newFile.exists()) {
			return;
		}
		// 更新原有json文件
		String absolutePath = srcFile.getAbsolutePath();
		// The original is kept as "<path>_bak", replacing an older backup, before the modified copy
		// takes its name. A failed move throws.
		Files.move(srcFile.toPath(), new File(absolutePath + "_bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// No replace option is given; the first move has already freed the source path.
		Files.move(newFile.toPath(), srcFile.toPath());
		logger.info("bakUp and renameTo {}", absolutePath);
	}
}
