/*
 * File-system helpers for packages: name and path checks, temporary directories, MD5 digests, and
 * unzipping a package whose _convert.json entries carry Base64 file content. unzipPackage extracts
 * next to the archive. Then, for each top-level _convert.json, it writes the decoded data to the
 * file that entry names in the same directory. The checks return false, true or an empty string on
 * empty input instead of throwing.
 */
package kd.imsc.cc.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.bos.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public final class IprmFileUtils {
    /**
     * Cuts at the last dot, so "a.b.zip" gives "a.b" and ".zip" gives an empty string. A name with
     * no dot comes back unchanged.
     */
    public static String getFileNameWithOutExtension(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return "";
        }
        if (fileName.indexOf('.') == -1) {
            return fileName;
        }
        return fileName.substring(0, fileName.lastIndexOf("."));
    }

    public static boolean isFileExistWithFilePath(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Only the all-lower or all-upper suffix matches, so "x.Zip" returns false.
     */
    public static boolean isFileZipFormatWithFileName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        return fileName.endsWith(".zip") || fileName.endsWith(".ZIP");
    }

    /**
     * Returns true for an empty path, a missing path or a plain file, which are indistinguishable
     * here from a directory with no entries.
     */
    public static boolean isFileDirectoryEmptyWithFilePath(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return true;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return true;
        }
        if (!file.isDirectory()) {
            return true;
        }

        return file.listFiles() == null ||
                Objects.requireNonNull(file.listFiles()).length <= 0;
    }

    /**
     * Creates a new directory rather than a file, using dir as the name prefix inside the default
     * temporary location.
     */
    public static File createTempFile(String dir) throws IOException {
        return Files.createTempDirectory(dir).toFile();
    }

    /**
     * fileName and fileFormat are the prefix and suffix of a new, uniquely named, empty file
     * inside dir.
     */
    public static File createTempFile(File dir, String fileName, String fileFormat) throws IOException {
        return Files.createTempFile(dir.toPath(), fileName, fileFormat).toFile();
    }

    public static void deleteLocalFile(File fileTemp) throws IOException {
        FileUtils.deleteDirectory(fileTemp);
    }

    public static URL linkToURL(String url) throws IOException {
        return new URL(url);
    }


    /**
     * 解压文件，返回解压后的文件夹
     * 文件夹以压缩包的名字命名
     */
    public static File unzipPackage(File zipFilePath) throws IOException {
        if (zipFilePath == null)
            throw new IOException(ResManager.loadKDString("解压失败，文件不存在。", "IprmFileUtils_0", "imsc-cc", new Object[0]));
        // The target directory sits beside the archive and is named after it without the
        // extension, e.g. /tmp/pkg.zip extracts to /tmp/pkg.
        File unzipDir = new File(zipFilePath.getParentFile().getAbsolutePath() + File.separator + getFileNameWithOutExtension(zipFilePath.getName()));
        ZipFile zipFile = new ZipFile(zipFilePath);
        zipFile.extractAll(unzipDir.getPath());
        // Only direct children are scanned, so _convert.json files in subfolders are left as they
        // are.
        File[] files = unzipDir.listFiles();
        if (files != null) {
            for (File file : files) {
                String parentPath = file.getParent();
                String fileName = file.getName();
                if (fileName.endsWith("_convert.json")) {
                    JSONObject dataJson;
                    try {
                        String data = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                        dataJson = JSON.parseObject(data, new TypeReference<JSONObject>() {
                        }, Feature.OrderedField);
                    } catch (Exception e) {
                        // One unreadable JSON fails the whole call, and the files already
                        // extracted are removed.
                        FileUtils.deleteDirectory(unzipDir);
                        throw new IOException(e);
                    }
                    // An empty file parses to null and, like one without a fileName, is skipped.
                    if (dataJson != null && dataJson.containsKey("fileName") && dataJson.getString("fileName") != null) {
                        String fullFilePath = parentPath + File.separator + dataJson.getString("fileName");
                        String data = dataJson.getString("data");
                        byte[] bytes = Base64.decodeBase64(data);
                        File dataFile = new File(fullFilePath);
                        // 文件名不得指向解压目录之外
                        String parentCanonical = new File(parentPath).getCanonicalPath() + File.separator;
                        if (!dataFile.getCanonicalPath().startsWith(parentCanonical)) {
                            continue;
                        }
                        // An existing file of that name is overwritten with the decoded bytes.
                        FileUtils.writeByteArrayToFile(dataFile, bytes);
                    }
                }
            }
        }
        return unzipDir;
    }

	/**
	 * 通过文件路径生成文件的md5
	 * @param filePath 文件路径
	 * @return 返回生成的md5
	 */
	public static String getFileMd5(String filePath) {
		// An empty string comes back for an empty path, a missing file and a read error alike, so
		// the three cases look the same to the caller.
		if (StringUtils.isEmpty(filePath)) {
			return "";
		}
		File file = new File(filePath);
		if (!file.exists()) {
			return "";
		}
		try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
			// Streams the file's contents and returns the digest as 32 lowercase hex characters.
			return DigestUtils.md5Hex(fileInputStream);
		} catch (IOException e) {
			return "";
		}
	}
}
