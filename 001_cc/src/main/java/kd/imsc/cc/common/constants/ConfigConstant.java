/*
 * Holds the tag string that marks a sub data packet.
 */
package kd.imsc.cc.common.constants;

public class ConfigConstant {

    /**
     * 子数据包标签
     */
    public final static String SUB_DATA_PACKAGE = "subdatapacket";
}
