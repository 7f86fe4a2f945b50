/*
 * Holds field key names shared by forms: id, name, number, bill number and status, base status,
 * file name, enable flag, group, parent and long number.
 */
package kd.imsc.cc.common.constants;

/**
 * 字段常量类
 */
public final class FieldConstant {

  // 基础字段
  public final static String ID = "id";
  public final static String NAME = "name";
  public final static String BILL_NO = "billno";
  public final static String NUMBER = "number";
  public final static String BILL_STATUS = "billstatus";
  /**
   * The base data status key is "status", which is separate from the BILL_STATUS key.
   */
  public final static String BASE_STATUS = "status";
  public final static String FILE_NAME = "filename";
  public final static String BILL_ENABLE = "enable";
  public final static String BILL_GROUP = "group";
  public final static String BILL_PARENT = "parent";
  public final static String BILL_LONGNUMBER = "longnumber";

  private FieldConstant() {}

}
