/*
 * Holds one primary-key value of any type, stored without checks.
 */
package kd.imsc.cc.common.model;

public class ContentInstallApplyModel {
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}
}
