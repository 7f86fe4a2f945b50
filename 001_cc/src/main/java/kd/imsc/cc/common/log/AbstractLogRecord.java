/*
 * Base for log records that keep a user-facing message and a developer message side by side and
 * time their own work. The start time is stamped when the object is built, and the end time is
 * either set by the caller or filled in on first use of getUseTime. Subclasses supply the append
 * and insert operations, each returning the record so calls chain. toString serializes the whole
 * record to JSON through SerializationUtils.
 */
package kd.imsc.cc.common.log;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * 更细粒度的错误日志管理类; 抽象类
 */
public abstract class AbstractLogRecord implements Serializable {

    protected AbstractLogRecord() {

    }

    /**
     * Taken at construction, so elapsed time counts from when the record was created, not from any
     * later call.
     */
    private long startTime = System.currentTimeMillis();

    private long endTime;

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * An end time of zero or less counts as unset; the current time is then written into endTime,
     * so later calls and getEndTime report that same moment.
     */
    public String getUseTime() {
        if (endTime <= 0)
            endTime = System.currentTimeMillis();
        return CommonUtils.getUsedTime(startTime, endTime);
    }

    public abstract String getMessageStr();

    public abstract String getDevMessageStr();

    /**
     * append一般错误信息
     */
    public abstract AbstractLogRecord append(String errorMsg);

    /**
     * 较详细错误信息，errorMsg 为 devErrorMsg 的 概述
     */
    public abstract AbstractLogRecord append(String errorMsg, String devErrorMsg);

    public abstract AbstractLogRecord append(Object obj);

    /**
     * 带异常的错误信息
     */
    public abstract AbstractLogRecord append(String errorMsg, Throwable exception);

    /**
     * 仅追加到开发日志信息
     */
    public abstract AbstractLogRecord appendDev(String devErrorMsg);

    public abstract AbstractLogRecord insert(int pos, String str);

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }

}
