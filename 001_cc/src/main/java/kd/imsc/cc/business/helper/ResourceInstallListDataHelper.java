/*
 * Fetches one page of the content-package install list from GcpManager and converts the returned
 * data into a ContentInstallListModel. Invalid paging arguments are rejected with code 101, a
 * failed remote result is logged and rejected with code 102, and a null remote result gives null.
 */
package kd.imsc.cc.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.model.ContentInstallListModel;

/**
 * 内容包安装列表
 */
public class ResourceInstallListDataHelper {

    /**
     * 日志记录器
     */
    private static final Log logger = LogFactory.getLog(ResourceInstallListDataHelper.class);
    /**
     * 获取资源列表
     */
    public static ContentInstallListModel getInstallList(int pageSize, int pageIndex) throws KdXkIprmException {
        // pageIndex may be 0, but pageSize must be at least 1.
        if (pageSize <= 0 || pageIndex < 0) {
            throw new KdXkIprmException(ResManager.loadKDString("请求参数异常", "ResourceInstallListDataHelper_0", "imsc-cc"), 101);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        logger.info("内容包安装申请列表|请求参数:{}", JSON.toJSONString(params));

        BizOperationResult bizOperationResult = GcpManager.installList(params);
        // A null remote result returns null without an exception, unlike a result marked
        // unsuccessful.
        if (null == bizOperationResult) {
            return null;
        }
        if (!bizOperationResult.getSuccess()) {
            logger.error("内容包安装申请列表|获取数据|异常结果{}",JSON.toJSONString(bizOperationResult));
            throw new KdXkIprmException(
                    ResManager.loadKDString("请求异常", "ResourceInstallListDataHelper_1", "imsc-cc"),
                    102);

        }
        // The data is written out to JSON and parsed back so that whatever object getData returns
        // becomes a ContentInstallListModel.
        return JSON.parseObject(JSON.toJSONString(bizOperationResult.getData()), ContentInstallListModel.class);
    }
}
