/*
 * Holds one filter-scheme row read from JSON and turns it into a literal SQL INSERT. Each field is
 * bound by its @JSONField name to a column of t_bas_filterscheme. Fields start as empty strings or
 * zero, so keys absent from the JSON leave those defaults in the generated statement. The import
 * helper deserializes a list of these, checks each scheme ID for an existing row, and runs
 * buildInsertSql for the rest.
 */
package kd.imsc.cc.business.install.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

import kd.bos.login.utils.DateUtils;

/**
 * 过滤器方案model
 */
public class FilterSchemeModel {
    /**
     * 方案ID
     */
    @JSONField(name = "fschemeid")
    private String schemeId = "";

    /**
     * 单据ID
     */
    @JSONField(name = "fformid")
    private String formId = "";

    /**
     * 方案名称
     */
    @JSONField(name = "fschemename")
    private String schemeName = "";

    /**
     * 用户ID
     */
    @JSONField(name = "fuserid")
    private long userId = 0L;

    /**
     * 是否默认
     */
    @JSONField(name = "fisdefault")
    private String fIsDefault = "";

    /**
     * 是否共享
     */
    @JSONField(name = "fisshare")
    private String fIsShare = "";

    /**
     * 子表默认方案
     */
    @JSONField(name = "fnextentryscheme")
    private String nextEntryScheme = "";

    /**
     * 序号
     */
    @JSONField(name = "fseq")
    private int fSeq = 0;

    /**
     * 子表名
     */
    @JSONField(name = "fentryentity")
    private String entryEntity = "";

    /**
     * 是否固定方案
     */
    @JSONField(name = "fisfixed")
    private String fIsFixed = "";

    /**
     * 方案信息序列化内容 String
     */
    @JSONField(name = "fscheme")
    private String scheme = "";

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getfIsDefault() {
        return fIsDefault;
    }

    public void setfIsDefault(String fIsDefault) {
        this.fIsDefault = fIsDefault;
    }

    public String getfIsShare() {
        return fIsShare;
    }

    public void setfIsShare(String fIsShare) {
        this.fIsShare = fIsShare;
    }

    public String getNextEntryScheme() {
        return nextEntryScheme;
    }

    public void setNextEntryScheme(String nextEntryScheme) {
        this.nextEntryScheme = nextEntryScheme;
    }

    public int getfSeq() {
        return fSeq;
    }

    public void setfSeq(int fSeq) {
        this.fSeq = fSeq;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public String getfIsFixed() {
        return fIsFixed;
    }

    public void setfIsFixed(String fIsFixed) {
        this.fIsFixed = fIsFixed;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Builds the statement by concatenation. Columns and values are listed in the same order; text
     * fields are wrapped in single quotes after escape, and the two numeric fields go in bare. The
     * result ends with a semicolon and has no bind parameters, so all quoting of values happens
     * here rather than in the database driver.
     */
    public String buildInsertSql() {
        StringBuilder sqlBuilder = new StringBuilder(" INSERT INTO t_bas_filterscheme ").append("(");
        // 字段
        sqlBuilder.append("fschemeid, fformid, fschemename, fuserid, fisdefault, fisshare, fnextentryscheme, fseq, fentryentity, fisfixed, fscheme, fcreatetime, fmodifytime)");

        // 值
        sqlBuilder.append(" VALUES ( ");
        sqlBuilder.append(" '").append(escape(this.schemeId)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.formId)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.schemeName)).append('\'').append(',');
        // userId and fSeq (below) are primitives, so they are written unquoted and can never be
        // null; a missing JSON value becomes 0.
        sqlBuilder.append(" ").append(this.userId).append(',');
        sqlBuilder.append(" '").append(escape(this.fIsDefault)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.fIsShare)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.nextEntryScheme)).append('\'').append(',');
        sqlBuilder.append(" ").append(this.fSeq).append(',');
        sqlBuilder.append(" '").append(escape(this.entryEntity)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.fIsFixed)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.scheme)).append('\'').append(',');
        // Both timestamps come from separate new Date() calls in DateUtils' date-time format, so
        // creation and modification times are set to the import moment rather than taken from the
        // source data.
        sqlBuilder.append(" '").append(DateUtils.formatDateTime(new Date())).append("',");
        sqlBuilder.append(" '").append(DateUtils.formatDateTime(new Date())).append('\'');
        sqlBuilder.append(" ); ");

        return sqlBuilder.toString();
    }

    /**
     * 转义字符串字面量中的单引号，null 记为空串
     */
    private static String escape(String value) {
        // Doubling each quote keeps the text inside its literal, e.g. it's is written as 'it''s'
        // in the SQL; a null field is written as an empty string, not SQL NULL.
        return value == null ? "" : value.replace("'", "''");
    }
}
