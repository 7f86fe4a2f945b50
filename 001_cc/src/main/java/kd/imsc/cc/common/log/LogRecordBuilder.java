/*
 * Concrete log record backed by two StringBuilders: message for general text and devMessage for
 * developer detail. The single-argument appends and insert write only to message, appendDev writes
 * only to devMessage, and the two-argument appends put the summary in message and, when detail
 * exists, summary plus detail in devMessage. Every append returns this so calls chain.
 */
package kd.imsc.cc.common.log;

import kd.bos.util.StringUtils;
import kd.imsc.cc.common.utils.CommonUtils;

public class LogRecordBuilder extends AbstractLogRecord {

    private static final long serialVersionUID = -5528233108127311614L;

    public String getEntryLogs() {
        return entryLogs;
    }

    public void setEntryLogs(String entryLogs) {
        this.entryLogs = entryLogs;
    }

    private StringBuilder message = new StringBuilder();

    private StringBuilder devMessage = new StringBuilder();

    private String entryLogs;

    public LogRecordBuilder() {

    }

    @Override
    public LogRecordBuilder append(String errorMsg) {
        message.append(errorMsg);
        return this;
    }

    @Override
    public LogRecordBuilder insert(int pos, String str) {
        message.insert(pos, str);
        return this;
    }

    @Override
    public LogRecordBuilder append(Object obj) {
        // String.valueOf turns null into the text null instead of failing.
        message.append(String.valueOf(obj));
        return this;
    }

    public LogRecordBuilder append(StringBuilder obj) {
        message.append(obj);
        return this;
    }

    @Override
    public AbstractLogRecord appendDev(String devErrorMsg) {
        devMessage.append(devErrorMsg);
        return this;
    }

    /**
     * Returns the live builder, so text a caller adds to it becomes part of this record.
     */
    public StringBuilder getMessage() {
        return message;
    }

    public StringBuilder getDevMessage() {
        return devMessage;
    }

    public String getMessageStr() {
        return message.toString();
    }

    public String getDevMessageStr() {
        return devMessage.toString();
    }

    /**
     * Replaces the builder outright, whereas the String overload below appends to the current one.
     */
    public void setMessage(StringBuilder message) {
        this.message = message;
    }

    public void setMessage(String message) {
        this.message.append(message);
    }

    public void setDevMessage(StringBuilder devMessage) {
        this.devMessage = devMessage;
    }

    public void setDevMessage(String devMessage) {
        this.devMessage.append(devMessage);
    }

    @Override
    public LogRecordBuilder append(String errorMsg, Throwable exception) {
        this.message.append(errorMsg);
        if (exception != null) {
            // Exception text goes into message only when it is non-null, but devMessage gets
            // errorMsg plus the full detail whenever an exception is given.
            if (exception.getMessage() != null)
                this.message.append(exception.getMessage());
            this.devMessage.append(errorMsg).append(CommonUtils.getExceptionDetailInfo(exception));
        }
        return this;
    }

    @Override
    public LogRecordBuilder append(String errorMsg, String devErrorMsg) {
        this.message.append(errorMsg);
        // Null or empty detail leaves devMessage untouched, so a plain summary never shows up in
        // the developer log.
        if (StringUtils.isNotEmpty(devErrorMsg))
            this.devMessage.append(errorMsg).append(devErrorMsg);
        return this;
    }

    /**
     * Counts message only; devMessage length is not included.
     */
    public int length() {
        return this.message.length();
    }

}
