/*
 * Uploads offline package attachments and Base64-encoded pictures to the file service and builds
 * tenant-scoped storage paths. packageCheck hands each attachment to PackUploader and removes it
 * from the panel once it succeeds. getPictureInfo strips any data-URI prefix from each picture,
 * uploads it through uploadPicture, shows the first one in an Image control and returns the new
 * paths as a JSON list. Paths use the tenant and account ids of the current RequestContext.
 */
package kd.imsc.cc.common.utils;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

public class PackUploadUtils {
    private static final Log logger = LogFactory.getLog(PackUploadUtils.class);

    /**
     * 远程离线包上传
     *
     * @param attachmentPanel
     * @param list
     * @return 错误信息表达式msg
     */
    public static String packageCheck(AttachmentPanel attachmentPanel, List<Map<String, Object>> list) {
        // Processing stops at the first failed upload and returns its message; attachments handled
        // before it have already been removed from the panel. Null means every entry uploaded.
        for (Map<String, Object> map : list) {
            String url = (String) map.get("url");
            // 上传离线包
            PackUploader uploader = new PackUploader(url);
            String name = (String) map.get("name");
            // The upload name is the attachment name with its ".zip" suffix cut off.
            uploader.setUploadName(StringUtils.substringBeforeLast(name, ".zip"));
            uploader.doUpload();
            if (!uploader.isSuccess()) {
                return uploader.getMsg();
            }
            attachmentPanel.remove(map);
        }
        return null;
    }

    public static String getUploadPrefixPath() {
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM"));
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // Produces "/<tenant>/<account>/<yyyyMM>", with the current year and month as six digits.
        return String.format("/%s/%s/%s", tenantId, accountId, date);
    }

    /**
     * 上传单个图片
     *
     * @param oldPath 文件原来的路径
     * @param value   文件的Base64内容
     * @return 返回图片的新路径
     */
    public static String uploadPicture(String oldPath, String value) {
        // 使用Base64解码器将文件内容转换为字节数组
        byte[] decodedBytes = Base64.getDecoder().decode(value);

        // 创建ByteArrayInputStream
        ByteArrayInputStream inputStream = new ByteArrayInputStream(decodedBytes);
        // Decoding above throws IllegalArgumentException on invalid Base64 before any path work.
        // Splitting a path that starts with "/" gives an empty first element, so parts[1] to
        // parts[3] are its first three directories.
        String[] parts = oldPath.split("/");
        // 生成最后一个元素即当前文件的名称
        String path = null;
        String fileName = parts[parts.length - 1];
        // Short paths, with fewer than three directories before the file name, get a new location
        // under "images/<uuid without dashes>/", built by FileNameUtils.
        if (parts.length < 5) {
            // The UUID gives each picture a fresh folder, so two uploads with the same file name
            // do not share a path.
            String tag = String.format("%s/%s/", "images", UUID.randomUUID().toString().replaceAll("-", ""));
            path = FileNameUtils.getExportFileName(RequestContext.get().getTenantId(),
                    RequestContext.get().getAccountId(),
                    "CC", tag,
                    fileName);
        } else {
            String tenantId = RequestContext.get().getTenantId();//租户id
            String accountId = RequestContext.get().getAccountId();//账号id
            // Longer paths keep their structure, but the first three directories are replaced:
            // "/t/a/d/sub/x.png" becomes "/<tenant>/<account>/<today as yyyyMMdd>/sub/x.png".
            parts[1] = tenantId;
            parts[2] = accountId;
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            // 获取当前日期
            String currentDate = LocalDateTime.now().format(formatter);
            parts[3] = currentDate;
            //将数组重新拼接为字符串
            path = String.join("/", parts);
        }
        // The item's name is the last path segment and its path is the one chosen above; the path
        // returned by the image file service is what callers store.
        FileItem item = new FileItem(fileName, path, inputStream);

        FileService imageFileService = FileServiceFactory.getImageFileService();
        // 上传图片
        return imageFileService.upload(item);

    }


    /**
     * 上传图片 返回图片地址
     *
     * @param pictureInfo 图片列表
     * @param image       图片控件
     * @return 图片地址列表的json串
     */
    public static String getPictureInfo(List<Map<String, String>> pictureInfo, Image image) {
        // 保存图片
        List<String> pictUrlCache = new ArrayList<>(10);
        if (pictureInfo != null && !pictureInfo.isEmpty()) {
            for (int i = 0; i < pictureInfo.size(); i++) {
                Map<String, String> pictInfoMap = pictureInfo.get(i);
                String pictUrl = pictInfoMap.get("picurl");
                String pictTag = pictInfoMap.get("pic");
                // Entries with no picture data are skipped and contribute no URL.
                if (!kd.bos.util.StringUtils.isEmpty(pictTag)) {
                    // 去除文件类型标记
                    int commaIndex = pictTag.indexOf(",");
                    // Drops a data-URI header such as "data:image/png;base64," so only the Base64
                    // payload is decoded; text without a comma is used as-is.
                    pictTag = (commaIndex != -1) ? pictTag.substring(commaIndex + 1) : pictTag;
                    // 上传文件服务器
                    String newUrl = PackUploadUtils.uploadPicture(pictUrl, pictTag);
                    logger.info("上传图片的地址为：{}", newUrl);
                    // Only the entry at index 0 sets the Image control, so if that entry has no
                    // data the control stays unchanged even when later pictures upload.
                    if (i == 0) {
                        // 设置第一张图
                        String imageFullUrl = UrlService.getImageFullUrl(newUrl);
                        image.setUrl(imageFullUrl);
                    }
                    pictUrlCache.add(newUrl);
                }
            }
        }
        // 序列化集合
        return SerializationUtils.toJsonString(pictUrlCache);
    }
}
