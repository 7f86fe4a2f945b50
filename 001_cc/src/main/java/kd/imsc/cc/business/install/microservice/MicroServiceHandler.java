/*
 * Runs a remote service method named by cloud, app, service and method, and logs how long it took
 * and what it returned. The overload that takes a parameter object logs that object and hands its
 * fields to the five-argument overload. Cloud numbers WFS, DEV, EIP and SYS, or an empty cloud
 * number, go through the platform dispatcher with the app number alone. Any other cloud goes
 * through the business dispatcher. Failures are rethrown as CcBizException, and the built-up
 * summary is logged whether the call succeeds or fails.
 */
package kd.imsc.cc.business.install.microservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imsc.cc.common.exception.CcBizException;

/**
 * @Description 实施配置中心微服务执行
 */
public class MicroServiceHandler {
    /**
     * Static logger shared by every instance; it receives both the timestamp lines and the final
     * summary.
     */
    protected static Log logger = LogFactory.getLog(MicroServiceHandler.class);

    public Object execute(MicroServiceParam microServiceParam) {
        StringBuilder log = new StringBuilder(ResManager.loadKDString("微服务参数：", "MicroServiceHandler_0", "imsc-cc", new Object[0]));
        logger.info(log.append(microServiceParam).toString());
        return this.execute(microServiceParam.getCloudNumber(), microServiceParam.getAppNumber(), microServiceParam.getServiceName(), microServiceParam.getMethodName(), microServiceParam.getParas());
    }

    /**
     * Returns whatever the dispatched service returns, which may be null; the summary string
     * collects each step and is logged once in the finally block.
     */
    public Object execute(String cloudNumber, String appNumber, String serviceName, String methodName, Object... paras) {
        long begin = System.currentTimeMillis();
        logger.info(String.format("执行实施配置中心微服务MicroServiceHandler：%s", begin));
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("开始执行微服务", "MicroServiceHandler_1", "imsc-cc", new Object[0]));
        Object result = null;

        try {
            // Platform cloud codes: a matching cloud number is cleared, so "SYS" goes to
            // invokeBOSService, while a code such as "ABC" stays set and becomes "abc" for
            // invokeBizService.
            List<String> list = new ArrayList<>(4);
            list.add("WFS");
            list.add("DEV");
            list.add("EIP");
            list.add("SYS");
            String inCloudNumber = cloudNumber;
            if (list.contains(cloudNumber)) {
                inCloudNumber = null;
            }

            long beginMicroService = System.currentTimeMillis();
            logger.info(String.format("调用微服务接口：%s", beginMicroService));
            if (StringUtils.isNotEmpty(inCloudNumber)) {
                sb.append(String.format(ResManager.loadKDString("执行【%1$s】云下【%2$s】应用的微服务接口", "MicroServiceHandler_2", "imsc-cc", new Object[0]), cloudNumber, appNumber)).append(',');
                // cloudNumber is non-null here because it equals the non-empty inCloudNumber; it
                // is lower-cased before dispatch.
                result = DispatchServiceHelper.invokeBizService(cloudNumber.toLowerCase(), appNumber, serviceName, methodName, paras);
            } else {
                sb.append(String.format(ResManager.loadKDString("执行平台【%1$s】应用的微服务接口，", "MicroServiceHandler_3", "imsc-cc", new Object[0]), appNumber));
                result = DispatchServiceHelper.invokeBOSService(appNumber, serviceName, methodName, paras);
            }

            long endMicroService = System.currentTimeMillis();
            logger.info(String.format("微服务接口调用完成：%s", endMicroService));
            sb.append(String.format(ResManager.loadKDString("执行微服务接口耗时%s微服务执行完毕。", "MicroServiceHandler_4", "imsc-cc", new Object[0]), endMicroService - beginMicroService));
            // Records the result's text in the summary, or a no-result note when the service
            // returned null.
            if (result != null) {
                sb.append(ResManager.loadKDString("微服务接口返回结果为：%s", "MicroServiceHandler_5", "imsc-cc", new Object[]{result}));
            } else {
                sb.append(ResManager.loadKDString("微服务接口无返回值。", "MicroServiceHandler_6", "imsc-cc", new Object[0]));
            }
        } catch (Exception e) {
            // The failure reason goes into the summary first, so the finally block logs it before
            // the wrapped exception leaves this method with the original as its cause.
            sb.append(String.format(ResManager.loadKDString("微服务【%1$s-%2$s-%3$s】执行失败，原因：%4$s。", "MicroServiceHandler_7", "imsc-cc", new Object[0]), cloudNumber, appNumber, methodName, e.getMessage()));
            throw new CcBizException(String.format(ResManager.loadKDString("执行微服务失败：%s", "MicroServiceHandler_8", "imsc-cc", new Object[0]), e.getMessage()), e);
        } finally {
            // Runs on both paths; end minus begin is the whole call's time, while endMicroService
            // minus beginMicroService above covers only the dispatch.
            long end = System.currentTimeMillis();
            logger.info(String.format("实施配置中心微服务MicroServiceHandler执行完毕：%s", end));
            sb.append(ResManager.loadKDString("MicroServiceHandler耗时：", "MicroServiceHandler_9", "imsc-cc", new Object[0])).append(end - begin).append("ms。");
            logger.info(sb.toString());
        }

        return result;
    }
}
