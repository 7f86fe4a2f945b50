/*
 * Callable that uploads one local file to the attachment file service and returns whatever upload
 * returns. call reads the tenant and account from the request context at call time, then builds an
 * attachment path from them, appId, formId, a dash-free random UUID and a sanitized file name. It
 * streams the file in with try-with-resources. Any exception is wrapped in KdXkIprmException with
 * code 2001, and the message names the file and the exception class.
 */
package kd.imsc.cc.business.install;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.imsc.cc.common.exception.KdXkIprmException;

/**
 * @Description 多线程上传
 */
public class FileUploadTask implements Callable<String> {
	private String appId;
	private String formId;
	private String fileName;
	private File uploadFile;

	public FileUploadTask(String appId, String formId, String fileName, File uploadFile) {
		this.appId = appId;
		this.formId = formId;
		this.fileName = fileName;
		this.uploadFile = uploadFile;
	}

	@Override
	public String call() throws KdXkIprmException {
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		String uuid = UUID.randomUUID().toString().replace("-", "");

		FileService fileService = FileServiceFactory.getAttachmentFileService();
		try (FileInputStream in = new FileInputStream(uploadFile)) {
			String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, uuid,
					replaceSpeSymbol(fileName));
			// The item keeps the original file name; only the storage path uses the sanitized one.
			FileItem fi = new FileItem(fileName, path, in);
			return fileService.upload(fi);
		} catch (Exception e) {
			String msgTpl = String.format(ResManager.loadKDString("%1$s文件上传失败 exception %2$s", "FileUploadTask_0", "imsc-cc", new Object[0]), fileName, e.getClass().getName());
			throw new KdXkIprmException(msgTpl, e, 2001);
		}
	}

	/**
	 * Every occurrence of each string in AttachmentServiceHelper.SPECIAL_SYMBOLS is replaced with
	 * an underscore, one symbol at a time.
	 */
	private String replaceSpeSymbol(String value) {
		for(int i = 0;i < AttachmentServiceHelper.SPECIAL_SYMBOLS.length; ++i) {
			if(value.contains(AttachmentServiceHelper.SPECIAL_SYMBOLS[i])) {
				value = value.replace(AttachmentServiceHelper.SPECIAL_SYMBOLS[i], "_");
			}
		}
		return value;
	}
}
