/*
 * Exposes the gateway's content package operations as static calls. Each one forwards a parameter
 * map and one TypeEnum address to GCPBaseManager by GET or by JSON POST. Several methods replace a
 * null map with an empty one and add fields before sending; when the caller passes a map, those
 * fields are put into the caller's own map. Results are the BizOperationResult from
 * GCPBaseManager, which reports failures instead of throwing.
 */
package kd.imsc.cc.business.gcpmanage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

/**
 * GCP对外能力 内容包管理
 */
public class GcpManager {

    /**
     * This is the OR of the four flags: 1|2|4|8 gives 15, selecting every ContentType flag.
     */
    private static int contentType = ContentType.CONTENT1_0.getType() |ContentType.CONTENT2_0.getType() |ContentType.CONTENT4_0.getType() | ContentType.CONTENT8_0.getType() ;

    /**
     * 获取列表
     *
     * @param params
     * @return
     */
    public static BizOperationResult getList(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>(2);
        }
        // contentType is always overwritten with 15, so any value the caller passed is ignored.
        params.put("contentType",contentType);
        // This list is fetched by GET, while the classification and number lookups below use JSON
        // POST.
        return GCPBaseManager.baseGcpRequestByGet(params, TypeEnum.URL_GET_CONTENT_PACKAGE_LIST);
    }

    /**
     * 根据内容类型获取数量以及包列表
     *
     * @param params
     * @return
     */
    public static BizOperationResult getListByClassification(Map<String,Object> params) {
        if (params == null) {
            params = new HashMap<>(2);
        }
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_COUNT_CONTENT_PACKAGE);
    }

    /**
     * 根据数量获取内容
     *
     * @param params
     * @return
     */
    public static BizOperationResult getListByNumber(Map<String, Object> params) {
        // A null map becomes an empty one, so GCPBaseManager never receives null from this method.
        if (params == null) {
            params = new HashMap<>(2);
        }
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_COUNT_CONTENT_PACKAGE_BY_NUMBER);
    }

    /**
     * 获取列表
     *
     * @param params
     * @return
     */
    public static BizOperationResult getOperContentList(Map<String,Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }

        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_GET_OPER_CONTENT_LIST);
    }

    /**
     * 获取列表
     *
     * @param params
     * @return
     */
    public static BizOperationResult getMyResourceList(Map<String,Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }

        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_GET_MY_RESOURCE_LIST);
    }

    /**
     * 获取详情
     *
     * @param params
     * @return
     */
    public static BizOperationResult getDetail(Map<String,Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        // Tenant id, tenant code, account id and language come from the current RequestContext, so
        // this call needs a request context. Any caller values under these keys are overwritten.
        params.put("tenantId", RequestContext.get().getTenantId());
        params.put("tenantCode", RequestContext.get().getTenantCode());
        // The key accouontId is sent exactly as spelled.
        params.put("accouontId", RequestContext.get().getAccountId());
        // accountType is sent as an empty string and logorNot as false on every detail request.
        params.put("accountType", "");
        params.put("logorNot", false);
        params.put("lang", RequestContext.get().getLang());
        return GCPBaseManager.baseGcpRequestByGet(params, TypeEnum.URL_GET_PKGINFO);
    }

    /**
     * 记录浏览信息
     * @param params
     * @return
     */
    public static BizOperationResult recordBrowseCount(Map<String,Object> params) {
        // From here on, methods pass the map unchanged, including null, with no default added.
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_BROWSE_FILE_LOG);
    }

    /**
     * 安装资源
     * @param params
     * @return
     */
    public static BizOperationResult contentInstall(Map<String,Object> params) {
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_CONTENT_INSTALL_APPLY);
    }
    /**
     * 获取已安装记录列表
     * @param params
     * @return
     */
    public static BizOperationResult installList(Map<String,Object> params) {
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_CONTENT_INSTALL_LIST);
    }

    /**
     * 获取资源类型
     * @param params
     * @return
     */
    public static BizOperationResult getResourceType(Map<String,Object> params) {
        // Resource types, content classifications and evaluation details are read by GET; the
        // other calls from here on post JSON.
        return GCPBaseManager.baseGcpRequestByGet(params, TypeEnum.URL_GET_RESOURCETYPE);
    }
    /**
     * 获取内容分类
     * @param params
     * @return
     */
    public static BizOperationResult getResourceTypeNew(Map<String,Object> params) {
        return GCPBaseManager.baseGcpRequestByGet(params, TypeEnum.URL_GET_CONTENTCLASSIFI);
    }

    /**
     * 下载文件
     * @param params
     * @return
     */
    public static BizOperationResult downloadFile(Map<String,Object> params) {
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_DOWNLOAD_FILE);
    }

    /**
     * 提交评测记录
     * @param params
     * @return
     */
    public static BizOperationResult submitResourceScore(Map<String,Object> params) {
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_EVALUATION);
    }

    /**
     * 获取评测
     * @param params
     * @return
     */
    public static BizOperationResult getEvaDetail(Map<String,Object> params) {
        return GCPBaseManager.baseGcpRequestByGet(params, TypeEnum.URL_GET_EVADETAIL);
    }
    /**
     * 发送安装记录日志
     * @param params
     * @return
     */
    public static BizOperationResult sendInstallLog(Map<String,Object> params) {
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_SAVE_PKG_LOAD_LOG);
    }

    /**
     * 获取使用配置
     * @param param
     * @return
     */
    public static BizOperationResult getResourceUseConfig(Map<String, Object> param) {
        return GCPBaseManager.baseGcpRequestByPostJson(param, TypeEnum.URL_GET_IPOP_RESOURCE_CONFIG);
    }

    /**
     * 记录异常日志
     * @param param
     * @return
     */
    public static BizOperationResult recordErrorLog(Map<String, Object> param) {
        // Error logs and click details are recorded by JSON POST, like the other record calls.
        return GCPBaseManager.baseGcpRequestByPostJson(param, TypeEnum.URL_RECORD_ERR_LOG_INFOS);
    }

    /**
     * 记录点击详情
     * @param param
     * @return
     */
    public static BizOperationResult recordClickDetail(Map<String,Object> param){
        return GCPBaseManager.baseGcpRequestByPostJson(param, TypeEnum.URL_RECORD_CLICK_DETAIL_INFOS);
    }
}
