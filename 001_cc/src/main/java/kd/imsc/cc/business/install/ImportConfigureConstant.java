/*
 * Holds two JSON configuration file names as shared string constants.
 */
package kd.imsc.cc.business.install;

public class ImportConfigureConstant {
	public static final String IPRM_CONFIGURE_NAME = "cc_datapackage_configure.json";
	public static final String IPRM_CONFIGURE_NAME_2 = "datapackage_configure.json";
}
