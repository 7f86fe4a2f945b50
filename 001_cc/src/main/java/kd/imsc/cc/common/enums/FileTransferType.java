/*
 * Lists two ways of passing file content, each tied to a fixed string returned by getValue.
 */
package kd.imsc.cc.common.enums;

/**
 * @Description 文件传输方式枚举
 */
public enum FileTransferType {

    /**
     * 字节数组方式
     */
    ByteArray("byteArray"),

    /**
     * 临时文件方式
     */
    TempFile("tempFile");


    private String value;

    private FileTransferType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
