package kd.imsc.cc.business.install;

import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * Handler for one sub-package. checkSubDataPackageFile decides whether installPacket may run, and
 * isZipFileNeedUnzip decides whether zip archives are extracted during that check.
 */
public interface ISubPackageHandler {

    /**
     * 安装内容包前，前置校验子数据包是否存在等
     *
     * @param configInfo 每个子数据包的配置信息
     * @return 用以判断子数据包是否可以进行安装
     */
    SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo);

    /**
     * 安装具体子包
     *
     * @param configInfo  子包配置信息
     * @param installInfo 子包具体安装信息
     * @return 子包安装结果
     */
    SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo installInfo);

    /**
     * 子包数据修订处理。
     *
     * @param configInfo   数据包配置信息
     * @param modifyResult 数据修订结果
     */
    void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult modifyResult);

    /**
     * 判断压缩包文件是否需要解压。
     *
     * @return 是否需要解压
     */
    boolean isZipFileNeedUnzip();
}
