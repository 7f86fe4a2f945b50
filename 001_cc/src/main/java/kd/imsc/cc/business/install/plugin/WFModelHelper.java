/*
 * Static helpers for workflow model data: one reads the current entry of a zip stream fully and
 * decodes it as UTF-8 text, the other deserializes such text with a supplied DCXML serializer.
 * Both return null on null or empty input instead of throwing.
 */
package kd.imsc.cc.business.install.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;

public class WFModelHelper {


	/**
	 * Reads only up to the end of the current entry, leaving the stream open for the caller; a
	 * null stream gives null.
	 */
	public static String getZipFileContent(ZipInputStream zipIn) throws IOException {
		if(zipIn == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len = 0;
		// ZipInputStream returns -1 at the entry's end, which ends the loop; bytes are collected
		// before decoding so multibyte characters are never split across buffers.
		while ((len = zipIn.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}


		byte[] buff = out.toByteArray();
		sb.append(new String(buff, 0, buff.length, StandardCharsets.UTF_8)); //按UTF-8字符集解码

		return sb.toString();
	}

	/**
	 * Returns null when the serializer is null or the content is null or empty, otherwise the
	 * deserialized object.
	 */
	public static Object dModel(DcxmlSerializer dcxmlSerializer, String content){
		if(dcxmlSerializer == null || StringUtils.isEmpty(content) ) {
			return null;
		}
		return dcxmlSerializer.deserializeFromString(content, null);
	}

}
