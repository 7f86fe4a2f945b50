/*
 * Imports a zipped content package into a new cc_mycontent record and stores its other files in
 * the attachment file service. Either constructor parses the package at once: the zip comes from a
 * temp-cache URL or a given stream. The coc_resourceissue.json entry becomes dataPacketJson and
 * packageNumber, and every other entry is parked in the temp file cache under nameTempFileInfoMap.
 * doUpload then checks that the number is not yet used and builds the record head from the JSON.
 * It uploads the parked files, fills resource rows from datapackage_configure.json inside the
 * uploaded zip, and saves. Failures never escape: they clear success, append to msg and, through
 * setFailure, delete files already uploaded, so callers read isSuccess and getMsg.
 */
package kd.imsc.cc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.zip.io.inputstream.ZipInputStream;
import kd.bos.zip.model.LocalFileHeader;
import kd.imsc.cc.business.utils.ResourceInfoUtil;
import kd.imsc.cc.common.exception.CcBizException;

/**
 * 上传内容包
 */
public class PackUploader {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(PackUploader.class);
    /**
     * Name of the query parameter that carries the temp-cache key; used both when parsing the
     * upload URL and when rebuilding temp download paths in getTempUrl.
     */
    private static final String CONFIG_KEY = "configKey";

    /**
     * 存储路径
     */
    private final String storagePath = PackUploadUtils.getUploadPrefixPath() + "/cc_mycontent/";
    /**
     * Empty until uploadSourceFile runs, which puts "isupload" true and "urls" (file name to
     * file-service URL); setFailure treats a non-empty map as a sign that stored files must be
     * deleted.
     */
    private final HashMap<String, Object> uploadResult = new HashMap<>(2);
    /**
     * Messages appended by init and doUpload; devMsg receives the full exception detail only for
     * CcBizException failures.
     */
    private final StringBuilder msg = new StringBuilder();
    private final StringBuilder devMsg = new StringBuilder();

    /**
     * Returns every appended failure message joined together, or an empty string when nothing
     * failed.
     */
    public String getMsg() {
        return msg.toString();
    }

    /**
     * 传输包信息Json
     */
    private JSONObject dataPacketJson;
    /**
     * Value of the JSON "number" key; used for the duplicate billno check and as the folder name
     * under storagePath.
     */
    private String packageNumber;
    /**
     * Starts true and is only cleared by setFailure; doUpload does nothing once it is false.
     */
    private boolean success = true;
    /**
     * Stays null when the stream constructor is used, which makes getZipFileFromUrl return without
     * doing anything.
     */
    private String url;

    // 传输包名称
    private String uploadName;
    /**
     * Reading position moves entry by entry in getJsonFromFile; closed there in finally and closed
     * again by setFailure.
     */
    private ZipInputStream zipInputStream;
    /**
     * Maps each zip entry name other than coc_resourceissue.json to the info map returned by the
     * temp cache (holding configKey and id); a repeated entry name keeps only the later entry.
     */
    private final Map<String, Map<String, String>> nameTempFileInfoMap = new HashMap<>();

    /**
     * Read by createBillHead as the record name, so setUploadName must be called before doUpload.
     */
    public String getUploadName() {
        return uploadName;
    }


    public void setUploadName(String uploadName) {
        this.uploadName = uploadName;
    }

    /**
     * 上传内容包解析
     *
     * @param url 上传url.
     */
    public PackUploader(String url) {
        // Parsing happens here in the constructor; errors are not thrown but recorded, so check
        // isSuccess right after construction.
        this.url = url;
        init();
    }

    /**
     * 上传内容包解析
     *
     * @param zipInputStream zip输入流
     */
    public PackUploader(ZipInputStream zipInputStream) {
        // url stays null, so init skips the URL download and reads this stream directly.
        this.zipInputStream = zipInputStream;
        init();
    }

    /**
     * Any exception from either step, including CcBizException, is caught: success is cleared, the
     * stream closed and the exception message appended after the generic text.
     */
    private void init() {
        logger.info("开始解析内容包文件，url：" + url);
        try {
            getZipFileFromUrl();
            getJsonFromFile();
        } catch (Exception e) {
            logger.info("解析包文件时发生未知异常。", e);
            setFailure();
            msg.append(ResManager.loadKDString("解析包文件时发生未知异常，请检查服务端日志获取详情。",
                    "PackUploader_0", "imsc-cc",
                    new Object[0])).append(e.getMessage());
        }
    }

    /**
     * 解析zip文件
     *
     * @throws Exception 解析异常
     */
    private void getZipFileFromUrl() throws Exception {
        // Nothing to download for the stream constructor; the caller-supplied zipInputStream is
        // used as is.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        Exception bizException = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        // 从url的查询参数中解析临时文件的configKey和id
        String[] queryParams = new URL(url).getQuery().split("&");
        // Splits the query into key/value pairs, e.g. "configKey=k1&id=42" gives {configKey=k1,
        // id=42}; a pair without '=' throws ArrayIndexOutOfBounds, and a value containing '='
        // keeps only the text before its second '='.
        Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
        for (String queryParam : queryParams) {
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        try {
            // Looks up the cached upload by key and id; entry names in the resulting zip stream
            // are decoded as GBK.
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get(CONFIG_KEY),
                    downloadFileParams.get("id"));
            InputStream in = content.getInputStream();
            // 使用GBK解码
            zipInputStream = new ZipInputStream(in, Charset.forName("GBK"));
        } catch (Exception e) {
            logger.error("内容包从临时文件上传出现异常", e);
            String msgTpl = ResManager.loadKDString("内容包从redis缓存 %s中下载失败，无法导入。",
                    "PackUploader_1", "imsc-cc", new Object[0]);
            // The original exception is kept as the cause and the message names the configKey; it
            // is thrown after the catch and reported by init.
            bizException = new Exception(String.format(msgTpl, downloadFileParams.get(CONFIG_KEY)), e);
        }
        if (bizException != null) {
            throw bizException;
        }
    }

    /**
     * 从压缩包获取json对象
     */
    private void getJsonFromFile() {
        // Null here means the URL was empty and no stream was given, or the stream constructor
        // received null.
        if (zipInputStream == null) {
            throw new CcBizException(ResManager.loadKDString("服务端接收到的压缩文件为空，请重新上传。",
                    "PackUploader_2", "imsc-cc",
                    new Object[0]));
        }

        String jsonStr = "";
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            LocalFileHeader entry;
            // Each entry's bytes must be read right after getNextEntry, because the stream only
            // exposes the current entry's data.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getFileName();
                byte[] fileBytes = FileUtils.inputStreamToByte(zipInputStream);
                // Matched case-sensitively and decoded as UTF-8; if several entries share this
                // name, the last one wins.
                if ("coc_resourceissue.json".equals(entryName)) {
                    jsonStr = new String(fileBytes, StandardCharsets.UTF_8);
                } else {

                    // 其余文件暂存到临时文件缓存，上传时使用
                    Map<String, String> tempFileInfo = tempFileCache.save(entryName, fileBytes, 300 * 60);
                    // The cache timeout passed above is 300 * 60 = 18000; the returned info map is
                    // what later lets uploadSourceFile and removeTempFile find the bytes again.
                    nameTempFileInfoMap.put(entryName, tempFileInfo);
                }
            }
            // Empty means no entry named exactly coc_resourceissue.json, or an empty one; this
            // exception is caught just below and rewrapped with the decompression prefix.
            if (StringUtils.isEmpty(jsonStr)) {
                throw new CcBizException(ResManager.loadKDString("包文件中获取不到内容包配置信息，请检查处理后上传。",
                        "PackUploader_3", "imsc-cc",
                        new Object[0]));
            }
        } catch (Exception e) {
            // Every failure in the loop, including the missing-config one, reaches the caller as a
            // single CcBizException whose message is the original one after the prefix.
            String errorTips = String.format(
                    ResManager.loadKDString("解压处理异常，%s",
                            "PackUploader_4", "imsc-cc", new Object[0]), e.getMessage());
            throw new CcBizException(errorTips, e);
        } finally {
            try {
                // The stream is closed whether reading succeeded or not; later closes in
                // setFailure only log an IOException.
                zipInputStream.close();
            } catch (IOException e) {
                logger.error("Zip文件流无法关闭", e);
            }
        }
        JSONObject fileJsonObj;
        try {
            // A top-level JSON array would fail this cast with ClassCastException, which the
            // JSONException catch does not handle and which reaches init's generic handler.
            fileJsonObj = (JSONObject) JSON.parse(jsonStr);
        } catch (JSONException e) {
            String msgTpl = ResManager.loadKDString("Json格式化异常：%1$s%n", "PackUploader_5",
                    "imsc-cc", new Object[0]);
            throw new CcBizException(String.format(msgTpl, jsonStr), e);
        }
        // Assigned before the number check, so it stays set even when that check throws.
        dataPacketJson = fileJsonObj;
        // The key must be present; a present key with null or empty value passes here and is
        // rejected later by validate.
        if (fileJsonObj.containsKey("number")) {
            packageNumber = fileJsonObj.getString("number");
        } else {
            throw new CcBizException(ResManager.loadKDString("内容包配置文件中未获取到编码number，无法上传",
                    "PackUploader_6",
                    "imsc-cc", new Object[0]));
        }
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 标记失败
     */
    public void setFailure() {
        // Clearing success blocks any later doUpload; closing the stream is harmless if it is
        // already closed.
        success = false;
        if (zipInputStream != null) {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                logger.error("上传关流失败setfail。", e);
            }
        }
        // 删除已经上传过文件的
        if (!uploadResult.isEmpty()) {
            // Set true before the first upload, while the urls map only gains an entry after each
            // file is stored, so a partial upload deletes just the files that reached the file
            // service.
            boolean isUpload = (boolean) uploadResult.get("isupload");
            if (isUpload) {
                FileService fs = FileServiceFactory.getAttachmentFileService();
                Map<String, String> nameUrlMap = (Map<String, String>) uploadResult.get("urls");
                nameUrlMap.values().forEach(fs::delete);
            }
        }
    }

    /**
     * 执行上传
     */
    public void doUpload() {
        // The logged count is the number of zip entries parked in the temp cache, i.e. every entry
        // except coc_resourceissue.json.
        logger.info("开始执行上传，文件数：" + nameTempFileInfoMap.size());
        // A parse failure returns here before the try, so neither upload nor the finally cleanup
        // below runs.
        if (!isSuccess()) {
            return;
        }
        try {
            // validate must run first so that no file is uploaded and no referenced base data is
            // created for a package number already present.
            validate();
            createContentObject();
        } catch (CcBizException e) {
            logger.error("上传时出现异常。", e);
            msg.append(ResManager.loadKDString("上传时出现异常。",
                    "PackUploader_7", "imsc-cc",
                    new Object[0])).append(e.getMessage());
            devMsg.append(CommonUtils.getExceptionDetailInfo(e));
            setFailure();
        } catch (Exception e) {
            logger.error("上传逻辑出现代码未检查异常。", e);
            msg.append(ResManager.loadKDString("上传逻辑出现异常，请检查服务端日志获取详情。",
                    "PackUploader_8", "imsc-cc",
                    new Object[0]));
            setFailure();
        } finally {
            // Runs after success and failure alike, since the parked files are no longer needed
            // once the record is saved or abandoned.
            removeSubPacketTempFiles();
        }
    }

    private void removeSubPacketTempFiles() {
        // Empty when the zip held only coc_resourceissue.json or parsing stopped early.
        if (nameTempFileInfoMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> nameTempFileInfo : nameTempFileInfoMap.entrySet()) {
            Map<String, String> tempFileInfo = nameTempFileInfo.getValue();
            removeTempFile(tempFileInfo);
        }
    }

    private void removeTempFile(Map<String, String> tempFileInfo) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The cache is addressed by a download path, e.g. configKey k1 and id 42 give
        // "tempfile/download.do?configKey=k1&id=42".
        String tempUrl = getTempUrl(tempFileInfo);
        tempFileCache.remove(tempUrl);
    }

    private static String getTempUrl(Map<String, String> tempFileInfo) {
        return String.format("tempfile/download.do?configKey=%s&id=%s",
                tempFileInfo.get(CONFIG_KEY), tempFileInfo.get("id"));
    }

    /**
     * Rejects an empty number and any number that already appears as billno on an existing
     * cc_mycontent record, whatever that record's status.
     */
    private void validate() {
        if (StringUtils.isEmpty(packageNumber)) {
            throw new CcBizException(ResManager.loadKDString("内容包中的编号信息为空，请重试。",
                    "PackUploader_9", "imsc-cc",
                    new Object[0]));
        }
        // 目标环境已经存在相同编码的传输包时，不允许上传
        QFilter[] qFilters = new QFilter[]{new QFilter("billno", "=", packageNumber)};
        boolean isExistAuditPacket = QueryServiceHelper.exists("cc_mycontent", qFilters);
        if (isExistAuditPacket) {
            String msg = ResManager.loadKDString("目标环境已经存在已审核的相同编码的传输包，不允许修改。",
                    "PackUploader_10",
                    "imsc-cc", new Object[0]);
            throw new CcBizException(msg);
        }
    }

    /**
     * 创建内容信息
     *
     * @throws IOException 异常
     */
    private void createContentObject() throws IOException {
        // createBillHead runs first because it assigns the id that uploadSourceFile uses when
        // creating the attachment record.
        DynamicObject newContent = ORM.create().newDynamicObject("cc_mycontent");
        createBillHead(dataPacketJson, newContent);
        newContent.set("contenthightstore_tag", dataPacketJson.getString("lightspot_tag"));
        newContent.set("introduction_tag", dataPacketJson.getString("detailtextuse_tag"));
        // A package with no entries besides coc_resourceissue.json has no data file and is refused.
        if (nameTempFileInfoMap.isEmpty()) {
            // Same message as the bad-descriptor case in setResourceEntry, so users see one text
            // for both.
            throw new CcBizException(ResManager.loadKDString("内容包内未包含有效的描述文件，或者文件内容格式错误。",
                    "PackUploader_12", "imsc-cc",
                    new Object[0]));
        }
        // The returned URL is of the stored file that readZip then opens as a zip to find
        // datapackage_configure.json.
        String zipUrl = uploadSourceFile(newContent);
        setResourceEntry(newContent, zipUrl);
        saveContent(newContent);
    }

    private void saveContent(DynamicObject pkg) {
        OperateOption option = OperateOption.create();
        // Passes this variable to the cc_mycontent save operation for its handlers to read.
        option.setVariableValue("importtag_of_datasource", "true");
        OperationResult result = SaveServiceHelper.saveOperate("cc_mycontent",
                new DynamicObject[]{pkg}, option);
        // The thrown message joins the overall result message with every error or validation
        // message, in the order the result returns them.
        if (!result.isSuccess()) {
            StringBuilder opErr = new StringBuilder();
            opErr.append(result.getMessage());
            result.getAllErrorOrValidateInfo().forEach(validateInfo -> opErr.append(validateInfo.getMessage()));
            throw new CcBizException(String.format(
                    ResManager.loadKDString("保存上传传输包时失败：%s", "PackUploader_11",
                            "imsc-cc", new Object[0]), opErr));
        }
    }

    /**
     * 设置资源分录
     *
     * @param newContent 内容
     * @param zipUrl     上传链接
     */
    private void setResourceEntry(DynamicObject newContent, String zipUrl) {
        // readZip returns an empty string both when the file lacks the descriptor and when reading
        // fails, so this one check covers both.
        String pkgInfoContent = readZip(zipUrl);
        if (StringUtils.isEmpty(pkgInfoContent)) {
            throw new CcBizException(ResManager.loadKDString("内容包内未包含有效的描述文件，或者文件内容格式错误。",
                    "PackUploader_12", "imsc-cc",
                    new Object[0]));
        }
        DynamicObjectCollection dCollection = newContent
                .getDynamicObjectCollection("resource_entry");
        try {
            // Expects a "subdatapacket" array whose items each hold a "pkgEntryInfo" object; each
            // item becomes one resource_entry row, and dataencrypt is read from the top level, so
            // every row gets the same value.
            JSONObject pckInfoJson = JSON.parseObject(pkgInfoContent);
            @SuppressWarnings("unchecked")
            List<Map<String, JSONObject>> files = (List<Map<String, JSONObject>>) pckInfoJson.get("subdatapacket");

            for (Map<String, JSONObject> fileInfo : files) {
                JSONObject pkgEntryInfo = fileInfo.get("pkgEntryInfo");
                DynamicObject newRowData = dCollection.addNew();
                newRowData.set("sourcename", pkgEntryInfo.getString("fileName"));
                newRowData.set("businessobjecttype", pkgEntryInfo.getString("formName"));
                newRowData.set("billname", pkgEntryInfo.getString("formId"));
                newRowData.set("dataencrypt", pckInfoJson.getBoolean("dataencrypt"));
            }
        } catch (Throwable t) {
            // Catching Throwable turns a missing array or key (NullPointerException) and bad casts
            // into the same user message; rows already added stay in the collection.
            throw new CcBizException(ResManager.loadKDString("内容包内未包含有效的描述文件，或者文件内容格式错误。",
                    "PackUploader_12", "imsc-cc",
                    new Object[0]));
        }

    }

    /**
     * 读取zipUrl所指zip文件中，datapackage_configure.json的数据
     *
     * @param zipUrl zip包地址
     * @return datapackage_configure.json内容
     */
    private String readZip(String zipUrl) {

        // Stays empty if no matching entry exists, which makes setResourceEntry reject the
        // package.
        String line = "";
        java.util.zip.ZipInputStream zipInputStream = null;
        try {
            FileService fs = FileServiceFactory.getAttachmentFileService();
            InputStream in = fs.getInputStream(zipUrl);
            Charset gbk = Charset.forName("GBK");
            // Uses the JDK zip reader with GBK entry names to read back the file just stored in
            // the file service.
            zipInputStream = new java.util.zip.ZipInputStream(in, gbk);
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Case-insensitive match; only the first matching entry is read, thanks to the
                // break.
                if ("datapackage_configure.json".equalsIgnoreCase(zipEntry.getName())) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    // Copies the entry in 64-byte chunks until read returns -1 at the end of this
                    // entry.
                    byte[] data = new byte[64];
                    int nRead;
                    while ((nRead = zipInputStream.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                    buffer.flush();
                    byte[] targetArray = buffer.toByteArray();
                    line = new String(targetArray, StandardCharsets.UTF_8);
                    break;
                }
            }
        } catch (Exception e) {
            // Any read error is swallowed and reported to the caller only as an empty result.
            line = "";
        } finally {
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e) {
                logger.error("Zip文件流无法关闭", e);
            }
        }
        // Control characters are stripped before JSON parsing.
        return delInvalidChar(line);
    }

    /**
     * 去除字符串中无效字符
     */
    private String delInvalidChar(String str) {
        // Null and empty both give an empty string, which callers treat as a missing descriptor.
        if (str == null || "".equals(str)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        char[] chars = str.toCharArray();
        for (char aChar : chars) {
            // 删除ASCII码前32个控制字符，保留\t:09 \n:0A \r:0D
            boolean isControlChar = aChar <= (char) 0x08 || aChar >= (char) 0x0b && aChar <= (char) 0x0c
                    || aChar >= (char) 0x0e && aChar <= (char) 0x1f;
            if (!isControlChar) {
                sb.append(aChar);
            }
        }
        return sb.toString();
    }

    /**
     * 上传源文件
     *
     * @param newContent 内容
     * @return 文件路径
     * @throws IOException 文件异常
     */
    private String uploadSourceFile(DynamicObject newContent) throws IOException {
        // Stores each parked file under storagePath/packageNumber/ and records its URL, then
        // builds one attachment for the resourcefile field.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        // 把缓存中的文件上传到文件服务器
        String uploadPath = storagePath + packageNumber + File.separator;
        // A packageNumber such as "../x" normalizes to a path outside storagePath and is refused
        // before anything is stored.
        checkInsideFolder(storagePath, uploadPath, packageNumber);
        Map<String, String> nameUrlMap = new HashMap<>(nameTempFileInfoMap.size());
        // Registered before the loop so that a failure midway lets setFailure delete the files
        // already stored.
        uploadResult.put("isupload", true);
        uploadResult.put("urls", nameUrlMap);
        String fileName = "";
        Map<String, Integer> nameSizeMap = new HashMap<>(2);
        for (Map.Entry<String, Map<String, String>> fileEntry : nameTempFileInfoMap.entrySet()) {
            fileName = fileEntry.getKey();
            String fileFullPath = uploadPath + fileName;
            // Same guard for entry names: a name like "../../a" would leave the package folder and
            // is refused.
            checkInsideFolder(uploadPath, fileFullPath, fileName);
            Map<String, String> tempFileInfo = fileEntry.getValue();
            TempFileCacheDownloadable.Content content = downLoad.get(tempFileInfo.get(CONFIG_KEY),
                    tempFileInfo.get("id"));
            try (InputStream inputStream = content.getInputStream()) {
                // The size recorded is what available() reports on the fresh cache stream, taken
                // before the upload reads it.
                nameSizeMap.put(fileName, inputStream.available());
                FileItem fileItem = new FileItem(fileName, fileFullPath, inputStream);
                String realUrl = FileUtils.uploadToFileService(fileService, fileItem);
                nameUrlMap.put(fileName, realUrl);
            }

        }

        List<Map<String, Object>> attachments = new ArrayList<>();
        // fileName now holds the last entry visited by the HashMap loop, so the attachment and the
        // returned URL refer to that one file; with several files, iteration order decides which.
        String realUrl = nameUrlMap.get(fileName);
        if (StringUtils.isEmpty(realUrl)) {
            String errTpl = ResManager.loadKDString("通过文件名“%1$s”获取上传文件地址失败，请重新上传。",
                    "PackUploader_13", "imsc-cc",
                    new Object[0]);
            String error = String.format(errTpl, fileName);
            throw new CcBizException(error);
        }

        // Text after the last '.', or the whole name when there is no dot, e.g. "pkg.zip" gives
        // "zip".
        String type = fileName.substring(fileName.lastIndexOf('.') + 1);
        // Links the attachment to the record id assigned in createBillHead and to its resourcefile
        // field.
        Map<String, Object> uploadFileMap = FileUtils.createUploadFileMap("cc_mycontent", newContent.get("id"),
                "resourcefile",
                realUrl,
                fileName,
                nameSizeMap.get(fileName),
                type);
        attachments.add(uploadFileMap);
        List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments("cc_mycontent", "", attachments);
        for (DynamicObject dyo : attList) {
            // Every saved attachment gets tempfile = 1 and is saved again.
            dyo.set("tempfile", 1);
        }
        SaveServiceHelper.save(attList.toArray(new DynamicObject[]{}));
        // 将附件关联到内容的附件字段
        MulBasedataDynamicObjectCollection fileList = new MulBasedataDynamicObjectCollection();
        // Builds one row of the multi-basedata field pointing at the first saved attachment, with
        // a freshly generated row id.
        DynamicObject dyFile = new DynamicObject(
                newContent.getDynamicObjectCollection("resourcefile").getDynamicObjectType());
        dyFile.set("FPKID", ID.genLongId()); // 设置id
        dyFile.set("fbasedataid", attList.get(0).get("id")); // 设置附件中的fbasedataid字段
        dyFile.set("fbasedataid_id", attList.get(0).get("id")); // 设置附件中的fbasedataid_id字段
        fileList.add(dyFile);
        newContent.set("resourcefile", fileList);
        return realUrl;
    }

    /**
     * 校验路径位于指定目录之下
     *
     * @param base 目录
     * @param path 路径
     * @param name 名称
     */
    private static void checkInsideFolder(String base, String path, String name) {
        // Normalizing removes "." and ".." parts, and startsWith compares whole path elements, not
        // characters; an equal path is refused too, so an empty name fails, e.g. base
        // "/a/cc_mycontent" and "/a/cc_mycontent/../b" normalize to "/a/b", which is rejected.
        Path basePath = Paths.get(base).normalize();
        Path targetPath = Paths.get(path).normalize();
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new CcBizException("文件路径不合法：" + name);
        }
    }

    /**
     * 创建内容上传基本信息
     *
     * @param fileJson file json
     * @param newData  new data
     */
    private void createBillHead(JSONObject fileJson, DynamicObject newData) {
        //设置内容id
        Object id = fileJson.get("id");
        // fastjson yields Integer for ids that fit in an int, so only a Long-valued id is reused;
        // anything else gets a fresh id.
        if (!(id instanceof Long)) {
            id = DB.genLongId("cc_mycontent");
        }
        newData.set("id", id);
        //设置状态
        newData.set("billstatus", fileJson.getString("billstatus"));
        // 填写上传用户的信息
        newData.set("creator", RequestContext.get().getCurrUserId());
        newData.set("createtime", System.currentTimeMillis()); // 上传时间
        // The same number that validate checked becomes the bill number.
        newData.set("billno", fileJson.get("number"));

        // 传输包名称使用上传时指定的名称，不取fileJson中的name
        newData.set("name", getUploadName());
        //设置资源信息
        newData.set("createdate", fileJson.get("createdate"));
        newData.set("brief", fileJson.getString("intro"));

        //设置适用行业
        JSONObject adaIndustry = fileJson.getJSONObject("adaindustry");
        // getEntity finds the industry by number or creates it, so a non-null result is returned
        // whenever the JSON object exists.
        DynamicObject industry = this.getEntity(adaIndustry, "cc_res_rtype");
        if (industry != null) {
            newData.set("rtype", industry.get("id"));
            newData.set("industry", industry.get("name"));
        }

        //设置内容领域
        JSONArray domainArr = fileJson.getJSONArray("domain");
        DynamicObjectCollection domain = newData.getDynamicObjectCollection("domain2");
        // Names of the resolved domains are collected in order and turned into the display string
        // by ResourceInfoUtil.
        if (CollectionUtils.isNotEmpty(domainArr)) {
            List<String> collect = new ArrayList<>(10);
            this.setDyCollection(domainArr, domain, "cc_res_itype", collect);
            newData.set("domain2", domain);

            //设置内容领域字符串
            String domainStr = ResourceInfoUtil.getDomainFromList(collect);
            newData.set("domain", domainStr);
        }

        //设置内容分类
        JSONObject themeStr = fileJson.getJSONObject("classification");
        DynamicObject theme = this.getEntity(themeStr, "cc_res_ttype");
        if (theme != null) {
            newData.set("ttype", theme.get("id"));
            newData.set("typename", theme.get("name"));
        }

        //设置支持语言
        JSONArray supportLangStr = fileJson.getJSONArray("supportlang");
        DynamicObjectCollection supportlang = newData.getDynamicObjectCollection("supportlang2");
        if (CollectionUtils.isNotEmpty(supportLangStr)) {
            this.setDyCollection(supportLangStr, supportlang, "cc_res_supportlang");
            newData.set("supportlang2", supportlang);
        }

        //设置支持国家和地区
        JSONArray countryStr = fileJson.getJSONArray("country");
        DynamicObjectCollection country = newData.getDynamicObjectCollection("country2");
        if (CollectionUtils.isNotEmpty(countryStr)) {
            this.setDyCollection(countryStr, country, "cc_res_country");
            newData.set("country2", country);
        }
        //设置创建单位
        JSONObject createteam = (JSONObject) fileJson.get("createteam");
        // Uses the zh_CN value of the team's name object, or null when there is no createteam.
        newData.set("create_org", createteam == null ? null : createteam.getJSONObject("name").get("zh_CN"));
        //设置内容类型
        newData.set("contenttype", fileJson.get("contenttype"));
        newData.set("enable", "1");
        //设置收藏状态为未收藏
        newData.set("collectstatus", "uncollect");
        //设置版本
        newData.set("version", fileJson.get("versiontext"));

        //设置内容应用场景
        JSONArray scene = fileJson.getJSONArray("scene");
        DynamicObjectCollection sceneCollection = newData.getDynamicObjectCollection("scenestore");
        if (CollectionUtils.isNotEmpty(scene)) {
            this.setDyCollection(scene, sceneCollection, "cc_scene");
            newData.set("scenestore", sceneCollection);
        }

        // 设置发布人名称，从fileJson里获取
        JSONObject writer = fileJson.getJSONObject("writer");
        if (writer != null) {
            newData.set("writerstr", writer.get("membername"));
        }

        // 设置适用版本，这里适用版本是个json列表
        JSONArray appVisions = fileJson.getJSONArray("appvision");
        StringBuilder appVisionStr = new StringBuilder();
        // A missing array is treated as empty; each object with a "name" adds its zh_CN value and
        // a comma, e.g. V1 and V2 give "V1,V2," before trimming.
        for (Object appVision : appVisions == null ? new JSONArray() : appVisions) {
            if (appVision instanceof JSONObject) {
                JSONObject object = (JSONObject) appVision;
                if (object.containsKey("name")) {
                    appVisionStr.append(object.getJSONObject("name").get("zh_CN")).append(',');
                }
            }
        }
        if (appVisionStr.length() > 0) {
            // Removes the single trailing comma left by the loop.
            appVisionStr.deleteCharAt(appVisionStr.lastIndexOf(","));
        }
        String backwards = fileJson.getString("backwards");
        boolean hasBackwards = StringUtils.equals(backwards, "true");
        String appVisionValue;
        if (appVisionStr.length() == 0) {
            appVisionValue = "";
        } else {
            // When "backwards" is exactly the string "true", the localized suffix is appended
            // after the version list.
            appVisionValue = hasBackwards ? appVisionStr.append(
                    ResManager.loadKDString("及以上版本", "PackUploader_14",
                            "imsc-cc", new Object[0])).toString() : appVisionStr.toString();
        }
        // Both checks give an empty string when no version names were found.
        newData.set("appvision", appVisionStr.length() == 0 ? "" : appVisionValue);
        newData.set("issuedate", fileJson.getString("groundingdate"));
        newData.set("tabtype", "localtab");

        // 设置推荐图片
        setPictureInfo(newData, fileJson);
    }

    /**
     * Checks slots 1 to 5; only slots with a non-empty pic tag are uploaded and their new URL
     * stored in pict1 to pict5.
     */
    private void setPictureInfo(DynamicObject newContent, JSONObject fileJson) {
        // 有图片标记时上传图片，并将新地址记录到内容中
        for (int i = 1; i <= 5; i++) {
            String pictUrl = fileJson.getString("picurl" + i);
            String pictTag = fileJson.getString("pic" + i + "_tag");
            if (!StringUtils.isEmpty(pictTag)) {
                int commaIndex = pictTag.indexOf(",");
                // Keeps the text after the first comma, e.g. "a,b,c" gives "b,c"; a tag without a
                // comma is passed as is.
                pictTag = commaIndex != -1 ? pictTag.substring(commaIndex + 1) : pictTag;
                String newUrl = PackUploadUtils.uploadPicture(pictUrl, pictTag);
                newContent.set("pict" + i, newUrl);
            }

        }
    }

    /**
     * 获取实体，如果没有则创建
     *
     * @param jsonData     json数据
     * @param entityNumber 单据编码
     * @return 动态对象
     */
    private DynamicObject getEntity(JSONObject jsonData, String entityNumber) {
        // A missing JSON object yields null, and callers then skip that field.
        if (jsonData == null) {
            return null;
        }
        // Matches on number alone and returns the existing id, number and name when found.
        QFilter qFilter = new QFilter("number", "=", jsonData.getString("number"));
        DynamicObject data = QueryServiceHelper.queryOne(entityNumber,
                "id,number,name", qFilter.toArray());
        if (data != null) {
            return data;
        }

        DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // cc_scene records get no status or enable values; every other type is created with status
        // "C" and enable "1".
        if (!"cc_scene".equals(entityNumber)) {
            newData.set("status", "C");
            newData.set("enable", "1");
        }
        newData.set("number", jsonData.getString("number"));
        newData.set("name", CommonUtils.getLocaleStringFromMap(jsonData.getJSONObject("name")));
        // The new record reuses the id from the JSON and is saved immediately, even if the package
        // upload fails later.
        newData.set("id", jsonData.get("id"));

        SaveServiceHelper.save(new DynamicObject[]{newData});
        return newData;
    }

    /**
     * Each array element must be a JSON object; every resolved entity adds one row with its id in
     * fbasedataId, and its name is collected when a list is given.
     */
    private void setDyCollection(JSONArray jsonArray, DynamicObjectCollection collect, String entityNumber,
                                 List<String> collectNameList) {
        for (Object o : jsonArray) {
            JSONObject jsonData = (JSONObject) o;
            DynamicObject newData = new DynamicObject(collect.getDynamicObjectType());
            DynamicObject entity = getEntity(jsonData, entityNumber);
            if (collectNameList != null && entity != null) {
                collectNameList.add(entity.getString("name"));
            }
            if (entity != null) {
                newData.set("fbasedataId", entity.getLong("id"));
                collect.add(newData);
            }
        }
    }

    /**
     * Same as the four-argument form, with no name collection.
     */
    private void setDyCollection(JSONArray jsonArray, DynamicObjectCollection collect, String entityNumber) {
        setDyCollection(jsonArray, collect, entityNumber, null);
    }

}
