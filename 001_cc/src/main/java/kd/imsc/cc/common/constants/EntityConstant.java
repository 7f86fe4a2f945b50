/*
 * Holds form and entity identifiers: base list and dynamic forms, conversion and write-back rule
 * forms in list and edit variants, operation rule assignment and edit forms, process configuration
 * and model forms, and several transfer and import helper forms. The private constructor leaves
 * the class as a holder of static constants only.
 */
package kd.imsc.cc.common.constants;

/**
 * 实体常量
 */
public class EntityConstant {

  // 基础实体
  public final static String BOS_LIST = "bos_list";
  /**
   * Same value as CommonConstants.FORM_TYPE_FORM, which is a separate constant.
   */
  public final static String BOS_DYNAMIC = "bos_dynamicform";

  /**
   * Identifier of the new conversion path form, separate from the conversion rule list and rule
   * identifiers below.
   */
  public final static String FORM_NEW_BOTP = "botp_newconvertpath";

  // 转换规则-新体验
  public final static String BOTP_CRLISTCHECKIN = "botp_crlistcheckin";
  // 转换规则-旧体验
  public final static String BOTP_CRLIST = "botp_crlist";
  public final static String BOTP_CONVERTRULE = "botp_convertrule";

  //反写规则
  public final static String BOTP_WRITEBACKRULE = "botp_writebackrule";
  //反写规则-列表新表单
  public final static String BOTP_WRLISTCHECKIN = "botp_wrlistcheckin";
  //反写规则-编辑新表单
  public final static String BOTP_WRITEBACKRULE_EDIT = "botp_writebackruleedit";

  //业务事件操作规则
  public final static String PERM_OPERATIONRULE = "perm_operationruleassign";
  public final static String PERM_OPERATIONRULE_EDIT = "perm_operationrule_edit";

  //业务引擎模板配置
  public final static String AI_VCHTEMPLATE_CONFIGS = "ai_vchtemplate_configs";

  //系统参数
  public final static String IPTM_CT_SYSPARAM_TRANSFER = "iptm_ct_sysparam_transfer";

  //单据业务参数
  public final static String IPTM_CT_BILLPARAMTRANSFER = "iptm_ct_billparamtransfer";

  //基础资料控制策略
  public final static String IPTM_CT_BDCTRLSTYTRANSFER = "iptm_ct_bdctrlstytransfer";

  //余额更新规则
  public final static String BALANCEUPDATERULE = "bal_balanceupdaterule";


  //智能工单流程管理
  public final static String WF_PORCESS_SCHEME = "wf_processconfig_scheme";
  public final static String WF_PORCESS_DEFINITION = "wf_processdefinition";

  //业务模型模块
  public final static String WF_MODEL = "wf_model";

  /**
   * BPM_MODEL and WF_MODEL are different identifiers, so matching one never matches the other.
   */
  public final static String BPM_MODEL = "bpm_model";

  public final static String BPM_PROCESSMANAGE = "bpm_processmanage";




  //导入凭证模板，定制模块_凭证导入模板
  public final static String IPTM_CT_IMPORTVCHTEMPLATE = "iptm_ct_importvchtemplate";


  //账套初始化配置向导分录展示参数
  public final static String IPTM_INITCONFIG = "iptm_ct_initconfig";

  //账套转换实例中选择相关转换配置中转换配置传输
  public final static String IPTM_ADDTANSFER = "iptm_ct_addtansfer";

  //数据迁移规则的分录形式：快速添加数据包
  public final static String IPTM_FASTADDPACKET = "iptm_ct_fastaddpacket";

  /**
   * Private, so no instance is created and the class is used only through its static fields.
   */
  private EntityConstant() {}

}
