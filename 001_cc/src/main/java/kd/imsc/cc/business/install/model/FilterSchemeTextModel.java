/*
 * Holds one row of the scheme multilingual text table, bound to columns through @JSONField names,
 * and renders it as a literal SQL INSERT. The import helper inserts these only for schemes whose
 * main row was just created, and skips any whose fpkid already exists.
 */
package kd.imsc.cc.business.install.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * t_bas_filterscheme_l 多语言文本表
 */
public class FilterSchemeTextModel {
    /**
     * 主键ID
     */
    @JSONField(name = "fpkid")
    private String pkId = " ";

    /**
     * 多语言ID
     */
    @JSONField(name = "fid")
    private String fid = " ";

    /**
     * 语言ID
     */
    @JSONField(name = "flocaleid")
    private String localeid = " ";

    /**
     * Fields here default to a single space instead of an empty string, so a key missing from the
     * JSON inserts ' ' into its column.
     */
    @JSONField(name = "fname")
    private String fname = " ";

    @JSONField(name = "fschemeid")
    private String schemeId = " ";

    @JSONField(name = "fschemename")
    private String schemeName = " ";

    @JSONField(name = "fdescription")
    private String fdesc = " ";

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getLocaleid() {
        return localeid;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getFdesc() {
        return fdesc;
    }

    public void setFdesc(String fdesc) {
        this.fdesc = fdesc;
    }

    /**
     * Emits six columns; the values below follow the same order, with fdesc going to fdescription
     * and fschemeid last.
     */
    public String buildInsertSql() {
        StringBuilder sqlBuilder = new StringBuilder("INSERT INTO t_bas_filterscheme_l").append(" ( ")
                .append("fpkid, fid, flocaleid, fname, fdescription, fschemeid")
                .append(" ) ");

        sqlBuilder.append(" VALUES ( ");
        sqlBuilder.append(" '").append(escape(this.pkId)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.fid)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.localeid)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.fname)).append('\'').append(',');
        sqlBuilder.append(" '").append(escape(this.fdesc)).append('\'').append(',');
        // The last value is closed with a space instead of a comma, so the list ends before the
        // closing parenthesis.
        sqlBuilder.append(" '").append(escape(this.schemeId)).append('\'').append(' ');
        sqlBuilder.append(" ); ");

        return sqlBuilder.toString();
    }

    /**
     * 转义字符串字面量中的单引号，null 记为空串
     */
    private static String escape(String value) {
        // Same quoting rule as the main model: a'b becomes a''b. Null becomes an empty string,
        // which replaces the single-space default if a setter was given null.
        return value == null ? "" : value.replace("'", "''");
    }
}
