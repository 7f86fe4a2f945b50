/*
 * Lists the GCP endpoints the client calls. Each constant pairs a multilingual display name with a
 * path relative to the service base URL, plus a flag telling whether tenant information must be
 * sent. GcpTokenManager passes a constant to GcpApiBuilder.getFullUrl, uses getName in error
 * messages, uses getPath in timing logs, and checks isRecTenant before adding rec_tenant.
 * toGcpApiType copies the same three values into a GcpApiType.
 */
package kd.imsc.cc.business.gcpmanage;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.imsc.cc.common.constants.iprm.model.GcpApiType;

public enum TypeEnum {
    /**
     * The first two paths use the /api/ prefix with a .do suffix, while all the others use
     * /kapi/v2.
     */
    URL_APPTOKEN(new MultiLangEnumBridge("获取AppToken接口","TypeEnum_0","imsc-cc"), "/api/getAppToken.do"),
    URL_LOGIN(new MultiLangEnumBridge("登录接口>获取AccessToken","TypeEnum_1","imsc-cc"), "/api/login.do"),
    URL_GET_CONTENT_PACKAGE_LIST(new MultiLangEnumBridge("查询内容包列表","TypeEnum_3","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/getPkgList/v3"),
    URL_COUNT_CONTENT_PACKAGE(new MultiLangEnumBridge("根据主体查询内容包条数","TypeEnum_4","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/getPkgListByClassification"),
    URL_COUNT_CONTENT_PACKAGE_BY_NUMBER(new MultiLangEnumBridge("根据编码查询内容包条数","TypeEnum_5","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/getPkgListByNumber"),
    URL_GET_PKGINFO(new MultiLangEnumBridge("查询内容包详情","TypeEnum_6","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/getDetail"),
    URL_GET_RESOURCETYPE(new MultiLangEnumBridge("查询内容包分类","TypeEnum_7","imsc-cc"), "/kapi/v2/coc/coc_classification/getclassification"),
    URL_DOWNLOAD_FILE(new MultiLangEnumBridge("下载附件","TypeEnum_8","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/downloadFile"),
    /**
     * This uses the same resource key TypeEnum_7 as URL_GET_RESOURCETYPE, so both show the same
     * name even though their paths differ.
     */
    URL_GET_CONTENTCLASSIFI(new MultiLangEnumBridge("查询内容包分类","TypeEnum_7","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/getContentClassifi"),
    URL_EVALUATION(new MultiLangEnumBridge("添加评论","TypeEnum_9","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/evaluation"),
    URL_GET_EVADETAIL(new MultiLangEnumBridge("查询评论","TypeEnum_10","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/getEvaDetail"),
    URL_CONTENT_INSTALL_APPLY(new MultiLangEnumBridge("内容包安装申请","TypeEnum_11","imsc-cc"), "/kapi/v2/coc/coc_project/content2/install/apply"),
    URL_CONTENT_INSTALL_LIST(new MultiLangEnumBridge("内容包安装申请列表","TypeEnum_12","imsc-cc"), "/kapi/v2/coc/coc_project/content2/install/list"),
    URL_SAVE_PKG_LOAD_LOG(new MultiLangEnumBridge("内容包保存加载日志","TypeEnum_13","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/savePkgLoadLog"),
    URL_GET_MY_RESOURCE_LIST(new MultiLangEnumBridge("获取ISV产品列表","TypeEnum_14","imsc-cc"), "/kapi/v2/coc/coc_pkgresource/getISVPkgResource"),
    URL_GET_OPER_CONTENT_LIST(new MultiLangEnumBridge("查询运营内容列表","TypeEnum_15","imsc-cc"), "/kapi/v2/cocopm/coc_pkgresource/operation/cloud/content"),
    URL_BROWSE_FILE_LOG(new MultiLangEnumBridge("浏览日志记录","TypeEnum_16","imsc-cc"), "/kapi/v2/coc/coc_pkgauthor/browseFileLog"),
    URL_GET_FEATURE_LIST(new MultiLangEnumBridge("获取新特性列表","TypeEnum_22","imsc-cc"), "/kapi/v2/ppct/ppct_newfeature/getFeatureList"),
    URL_RECORD_ERR_LOG_INFOS(new MultiLangEnumBridge("资源用量（异常日志）","TypeEnum_55","imsc-cc"), "/kapi/v2/tmc/tmc_config/log/record"),
    URL_RECORD_CLICK_DETAIL_INFOS(new MultiLangEnumBridge("资源用量（点击日志）","TypeEnum_56","imsc-cc"), "/kapi/v2/tmc/tmc_config/click/record"),
    URL_FUN_CENTER(new MultiLangEnumBridge("功能点检测中心","TypeEnum_25","imsc-cc"), "/kapi/v2/coc/client_func/obtain"),

    URL_GET_IPOP_RESOURCE_CONFIG(new MultiLangEnumBridge("资源用量（资源配置）","TypeEnum_54","imsc-cc"), "/kapi/v2/tmc/tmc_config/config/resource"),
    /**
     * This is the only constant built with the three-argument constructor, so it is the only one
     * with isRecTenant set to true.
     */
    URL_GET_IPPM_PROBLEM_SAVE(new MultiLangEnumBridge("问题清单(保存问题)","TypeEnum_26","imsc-cc"), "/kapi/v2/coc/coc_project/qa/commit/question", true);

    /**
     * The null initialiser is always overwritten by the constructor.
     */
    private MultiLangEnumBridge bridge = null;
    private String path;
    //true:需要记录租户信息，false：不需要记录租户信息
    private boolean isRecTenant;

    /**
     * Constants without a third argument default to false, meaning no tenant information is sent.
     */
    private TypeEnum(MultiLangEnumBridge bridge, String path){
        this(bridge, path, false);
    }

    private TypeEnum(MultiLangEnumBridge bridge, String path, boolean isRecTenant){
        this.bridge = bridge;
        this.path = path;
        this.isRecTenant = isRecTenant;
    }

    /**
     * The text is loaded through the bridge on each call rather than stored in a field.
     */
    public String getName(){
        return bridge.loadKDString();
    }

    public String getPath(){
        return path;
    }

    public boolean isRecTenant() {
        return isRecTenant;
    }

    /**
     * Each call creates a new GcpApiType, so changing it does not affect this constant.
     */
    public GcpApiType toGcpApiType() {
        return new GcpApiType(this.bridge, this.path, this.isRecTenant);
    }

}
