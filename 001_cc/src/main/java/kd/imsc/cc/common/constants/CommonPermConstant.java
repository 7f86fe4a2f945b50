/*
 * Holds permission-point numbers and operation key strings, together with the accepted import
 * modes and import types. Each is a compile-time constant, so its literal is copied into any class
 * that reads it, and changing a value means rebuilding those classes too.
 */
package kd.imsc.cc.common.constants;

/**
 * 公共权限点以及OPKEY常量类
 */
public final class CommonPermConstant {

  // 权限点编号
  public final static String QUERY_PERM = "47150e89000000ac";
  public final static String ADD_PERM = "47156aff000000ac";
  public final static String EDIT_PERM = "4715a0df000000ac";
  public final static String DELETE_PERM = "4715e1f1000000ac";
  public final static String DISABLE_PERM = "47160c2b000000ac";
  public final static String ENABLE_PERM = "4730fc5d000000ac";
  public final static String COPY_PERM = "4730fc9f000020ae";
  public final static String SAVE_PERM = "0=KX5+QVF5+R";

  // OpKey类
  public final static String NEW_OPKEY = "new";
  public final static String SAVE_OPKEY = "save";
  public final static String DELETE_OPKEY = "delete";
  public final static String MODIFY_OPKEY = "modify";
  public final static String COPY_OPKEY = "copy";
  public final static String ADDNEW_OPKEY = "addnew";
  public final static String REFRESH_OPKEY = "refresh";
  public final static String DISABLE_OPKEY = "disable";
  public final static String ENABLE_OPKEY = "enable";
  public final static String EXPORT_OPKEY = "exportlist";
  public final static String IMPORT_OPKEY = "importdata";
  /**
   * Shares the value "new" with NEW_OPKEY, so a plain string check cannot tell this import mode
   * from the new operation.
   */
  public final static String IMPORT_MODEL_NEW = "new";
  public final static String IMPORT_MODEL_OVERRIDENEW = "overridenew";
  public final static String IMPORT_MODEL_OVERRIDE = "override";
  /**
   * These four import type values equal ImportConstant's STANDARD_IMPORT, SERIALIZED_IMPORT,
   * CUSTOM_IMPORT and MICRO_SERVICE, but the two sets are defined separately, so editing one does
   * not change the other.
   */
  public final static String IMPORT_TYPE_EXCEL = "excel";
  public final static String IMPORT_TYPE_JSON = "json";
  public final static String IMPORT_TYPE_CUSTOM = "custom";
  public final static String IMPORT_TYPE_MSERVICE = "microService";
  public final static String OPKEY_IMPORT_DETAILS = "importdetails";
  public final static String OPKEY_EXPORT_DETAILS = "exportdetails";

  private CommonPermConstant() {}

}
