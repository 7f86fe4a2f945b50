package kd.imsc.cc.business.install;

import java.util.Map;

import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;

/**
 * @Description 内容包预览过程监听器
 */
public interface IDataPackagePreviewListener {

    /**
     * 内容包安装失败回调方法。
     *
     * @param code   错误码code
     * @param errMsg 错误信息
     */
    void dataPackageInstallFail(int code, String errMsg);

    /**
     * 内容包预览修订回调方法，返回值包含每个子包的修订结构。
     *
     * @param beforeDataPackageMap 内容包预览|每个子包的安装信息以及具体预览结构
     * @return 每个子包的具体修订内容
     */
    Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap);
}
