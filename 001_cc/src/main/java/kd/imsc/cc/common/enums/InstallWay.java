/*
 * Install ways keyed by integer codes, with a lookup from a code back to its constant.
 */
package kd.imsc.cc.common.enums;

//安装方式枚举类
public enum InstallWay {
    EXCEL(1),
    JSON(2),
    MICRO_SERVICE(5),
    CUSTOM_PLUGIN(4),
	;
	private int type;

	InstallWay(int type) {
		this.type = type;
	}

	/**
	 * Scans values() in order and returns the first constant with a matching code; an unmatched
	 * code such as 3 returns null, so callers must check before use.
	 */
	public static InstallWay findInstallWayWithType(int type) {
		for (InstallWay way : values()) {
			if (way.type == type) {
				return way;
			}
		}
		return null;
	}

}
