/*
 * Holds property keys for the cloud content type categories and the form id of my content.
 */
package kd.imsc.cc.common.constants.iprm.constant;

public class CcCloudContentConstant {

    public static final String INDUSTRY_TYPE = "rtype";//行业类型
    public static final String DOMAIN_TYPE = "itype";//领域类型
    public static final String THEME_TYPE = "ttype";//主题类型
    public static final String SUPPORT_LANG_TYPE = "supportlangtype";//支持语言(动态属性中的)
    public static final String COUNTRY_TYPE = "countrytype";//基础BD类型

    /**
     * Same value as FormIdConstant.CC_MY_CONTENT_FORM, kept as a separate constant.
     */
    public static final String MY_CONTENT_FORM = "cc_mycontent";//我的应用实体
}
