/*
 * Stream and file-service helpers: copying an InputStream into a byte array or into an
 * OutputStream, uploading a FileItem through a FileService, and building the map that describes
 * one uploaded attachment. Failures while reading into bytes or uploading are rethrown as
 * CcBizException with a localized message.
 */
package kd.imsc.cc.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.imsc.cc.common.exception.CcBizException;

public class FileUtils {

    /**
     * inputStream转byte数组
     *
     * @param is is
     * @return byte[]
     */
    public static byte[] inputStreamToByte(InputStream is) {
        // Only the byte buffer is closed by the try block; the caller keeps ownership of the input
        // stream and must close it.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[1024];
            int i = -1;
            while ((i = is.read(bytes)) != -1) {
                bos.write(bytes, 0, i);
            }
            return bos.toByteArray();
        } catch (Exception e) {
            String msgTpl = ResManager.loadKDString("inputStream转byte数组异常。", "FileUtils_0", "imsc-cc");
            throw new CcBizException(msgTpl, e);
        }
    }

    /**
     * 调file service sdk 上传文件
     *
     * @param fs       fs
     * @param fileItem fi
     * @return 文件在服务上的路径
     */
    public static String uploadToFileService(FileService fs, FileItem fileItem) {
        String remoteUrl;
        try {
            // The item is closed in finally whether the upload succeeds or throws, so it cannot be
            // reused after this call.
            remoteUrl = fs.upload(fileItem);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("上传失败。", "FileUtils_2", "imsc-cc");
            throw new CcBizException(msg, e);
        } finally {
            fileItem.close();
        }
        return remoteUrl;
    }

    /**
     * Builds one attachment entry shaped like a finished client upload: status is success, uid is
     * "rc-upload-" plus a globally unique id, and the primary key is stored in string form, so a
     * null key becomes "null".
     */
    public static Map<String, Object> createUploadFileMap(String formId, Object pkid, String attachKey, String uploadPath, String fileName, long size, String type) {
        Map<String, Object> uploadFileMap = new HashMap<>(16);
        uploadFileMap.put("entityNum", formId);
        uploadFileMap.put("billPkId", String.valueOf(pkid));
        // 最后修改时间
        uploadFileMap.put("lastModified", System.currentTimeMillis());
        uploadFileMap.put("uid", "rc-upload-" + DB.genGlobalLongId());
        // 附件父组件标识
        uploadFileMap.put("attachKey", attachKey);
        // 客户端类型
        uploadFileMap.put("client", "web");
        // 文件名称
        uploadFileMap.put("name", fileName);
        uploadFileMap.put("url", uploadPath);
        uploadFileMap.put("size", size);
        uploadFileMap.put("type", type);
        // 状态
        uploadFileMap.put("status", "success");
        return uploadFileMap;
    }

    /**
     * 输入流转换成输出流
     *
     * @param inputStream  InputStream
     * @param outputStream OutputStream
     */
    public static void inputStreamToOutputStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies in 4096-byte chunks until end of stream; neither stream is flushed or closed
        // here, and IOException propagates to the caller.
        byte[] bytes = new byte[4096];
        int index;
        while ((index = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, index);
        }
    }

}
