/*
 * Sends gateway requests by GET or by JSON POST through a bridge manager chosen by request type.
 * Each call looks up the class name for the fixed type digest and creates an instance through
 * TypesContainer. It converts the TypeEnum when the instance is not a GcpTokenManager, then
 * delegates. Any exception is logged and turned into a failed BizOperationResult, so callers get a
 * result object instead of an exception.
 */
package kd.imsc.cc.business.gcpmanage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.iprm.gcpapi.AbstractGcpBridgeManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.exception.KdXkIprmException;

/**
 * 对外接口基类
 * 用于处理网关相关接口
 *
 */
public class GCPBaseManager {

    /**
     * 日志打印
     */
    private static final Log logger = LogFactory.getLog(GCPBaseManager.class);

    /**
     * 请求方式
     * 暂时只用到digest方式
     */
    private static final String GCP_REQUEST_TYPE="digest";

    /**
     * 请求方式与处理类的对应关系
     */
    private static  final Map<String,String> baseManagerMap=new HashMap<>(2);

    static {
        // Only the entry keyed by GCP_REQUEST_TYPE is read, so the token entry is never selected
        // while that constant is digest.
        baseManagerMap.put("token", "kd.imsc.cc.business.gcpmanage.GcpTokenManager");
        baseManagerMap.put("digest", "kd.imsc.cc.business.iprm.gcpapi.GcpDigestManager");
    }

    /**
     * get方式接口请求
     * @param params 参数
     * @param typeEnum 链接后缀请求路径
     * @return
     */
    public static BizOperationResult baseGcpRequestByGet(Map<String, Object> params, TypeEnum typeEnum){
        BizOperationResult bizOperationResult;

        try {
            // The lookup uses the constant, so this empty-name check fails only if the digest
            // entry is removed from the map.
            String className=baseManagerMap.get(GCP_REQUEST_TYPE);
            if(StringUtils.isEmpty(className)){
                throw new KdXkIprmException(ResManager.loadKDString("请求方式不正确","GCPBaseManager_0", "imsc-cc", new Object[0]), 1001);
            }
            AbstractGcpBridgeManager baseManager=TypesContainer.createInstance(className);
            // A GcpTokenManager takes the TypeEnum as it is; any other bridge receives
            // typeEnum.toGcpApiType().
            bizOperationResult=baseManager.baseGcpRequestByGet(params,baseManager instanceof GcpTokenManager?typeEnum:typeEnum.toGcpApiType());
        }catch (Exception ex){
            logger.error(typeEnum.getName(),ex);
            // Error code 99 and a description of the form "<type name> <exception message>"
            // replace the exception; the POST method below builds its failure the same way.
            bizOperationResult=new BizOperationResult(false);
            bizOperationResult.setErrorCode(99);
            bizOperationResult.setErrorDesc(String.format("%1$s %2$s",typeEnum.getName(),ex.getMessage()));
        }
        return bizOperationResult;
    }

    /**
     * post请求，内容为json字符串
     * @param params 参数
     * @param typeEnum 链接地址类型
     * @return
     */
    public static BizOperationResult baseGcpRequestByPostJson(Map<String, Object> params, TypeEnum typeEnum){
        BizOperationResult bizOperationResult;
        try {
            String className=baseManagerMap.get(GCP_REQUEST_TYPE);
            if(StringUtils.isEmpty(className)){
                throw new KdXkIprmException(ResManager.loadKDString("请求方式不正确","GCPBaseManager_0", "imsc-cc", new Object[0]), 1001);
            }
            AbstractGcpBridgeManager baseManager=TypesContainer.createInstance(className);
            bizOperationResult=baseManager.baseGcpRequestByPostJson(params,baseManager instanceof GcpTokenManager?typeEnum:typeEnum.toGcpApiType());

        }catch (Exception ex){
            logger.error(typeEnum.getName(),ex);
            bizOperationResult=new BizOperationResult(false);
            bizOperationResult.setErrorCode(99);
            bizOperationResult.setErrorDesc(String.format("%1$s %2$s",typeEnum.getName(),ex.getMessage()));
        }
        return bizOperationResult;
    }
}
