/*
 * Input for loading one content package: code, name, version, tab type, the attachment address of
 * a local package, and a map from sub-package file name to business object. Values are gathered on
 * the nested Builder and then copied field by field into the model by its private constructor. The
 * model can therefore only be made through Builder, and it exposes getters only.
 */
package kd.imsc.cc.common.entity;

import java.util.Map;

/**
 * 描述：内容包加载入参
 */
public class DataPackageInputModel {

    /**
     * 内容包编码
     */
    private String id;

    /**
     * 内容包名称
     */
    private String name;

    /**
     * 内容包版本
     */
    private String ver;

    /**
     * 页签类型，localtab 为本地内容
     */
    private String type;

    /**
     * 本地内容包附件地址
     */
    private String resourceFileUrl;

    /**
     * 分包文件名与业务对象的对照
     */
    private Map<String, String> objInfoMap;

    /**
     * Reads each builder field once, so later calls on the same builder do not change a model
     * already built. The objInfoMap reference is still shared with the builder.
     */
    private DataPackageInputModel(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.ver = builder.ver;
        this.type = builder.type;
        this.resourceFileUrl = builder.resourceFileUrl;
        this.objInfoMap = builder.objInfoMap;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVer() {
        return ver;
    }

    public String getType() {
        return type;
    }

    public String getResourceFileUrl() {
        return resourceFileUrl;
    }

    public Map<String, String> getObjInfoMap() {
        return objInfoMap;
    }

    @Override
    public String toString() {
        return "DataPackageInputModel{id=" + id + ", name=" + name + ", ver=" + ver + ", type=" + type
                + ", resourceFileUrl=" + resourceFileUrl + ", objInfoMap=" + objInfoMap + "}";
    }

    /**
     * Each fluent setter returns the builder itself, so calls chain. Any field left unset stays
     * null in the model.
     */
    public static class Builder {
        private String id;
        private String name;
        private String ver;
        private String type;
        private String resourceFileUrl;
        private Map<String, String> objInfoMap;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder ver(String ver) {
            this.ver = ver;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder resourceFileUrl(String resourceFileUrl) {
            this.resourceFileUrl = resourceFileUrl;
            return this;
        }

        public Builder objInfoMap(Map<String, String> objInfoMap) {
            this.objInfoMap = objInfoMap;
            return this;
        }

        /**
         * Named builder() rather than build(). Each call makes a new model from the current
         * builder values, so one builder can produce several models.
         */
        public DataPackageInputModel builder() {
            return new DataPackageInputModel(this);
        }
    }
}
