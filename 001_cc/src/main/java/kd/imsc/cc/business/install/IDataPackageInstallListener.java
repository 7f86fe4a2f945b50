package kd.imsc.cc.business.install;

import java.util.List;
import java.util.Map;

import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * @Description 内容包安装过程监听器
 */
public interface IDataPackageInstallListener {

    /**
     * 安装内容包信息回调方法。
     *
     * @param totalPackageCount 内容包总数
     * @param subPackageCount   子包总数
     */
    void dataPackageInstallInfoCallback(int totalPackageCount, int subPackageCount);

    /**
     * 数据包安装进度通知回调方法。
     *
     * @param fileName      内容包中子包名称
     * @param installResult 子包安装结果
     * @param subStatus     子包安装状态:1-安装成功|2-安装失败|3-部分成功
     */
    void dataPackageInstallProgress(String fileName, SubDataInstallResult installResult, int subStatus);

    /**
     * 内容包安装完成回调方法。
     *
     * @param installMsg  安装结果描述信息
     * @param logPkId     安装完成安装记录表id
     * @param status      内容包安装状态
     * @param fileNameList 内容包中子包名称列表
     */
    void dataPackageInstallFinish(String installMsg, String logPkId, int status, List<String> fileNameList);

    /**
     * 内容包安装失败回调方法。
     *
     * @param code   错误码code
     * @param errMsg 错误信息
     */
    void dataPackageInstallFail(int code, String errMsg);

    /**
     * 内容包预览修订回调方法，返回每个子包的修订结构，传递给子内容安装阶段。
     *
     * @param beforeDataPackageMap 内容包预览|每个子包的安装信息以及具体预览结构
     * @return 修订内容
     */
    Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap);

    /**
     * Like checkDataPackageReplaceCallBack, but it takes no preview map. The scheduled-task
     * implementation returns the same map from both.
     */
    Map<String, DataPackageModifyResult> getDataPackageReplaceAsync();

}
