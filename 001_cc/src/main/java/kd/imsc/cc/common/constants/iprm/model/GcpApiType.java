/*
 * Pairs a localizable display name with an interface path and a flag; getName loads the text from
 * the bridge on every call, and the two-argument constructor passes the flag on as false.
 */
package kd.imsc.cc.common.constants.iprm.model;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 描述：GCP 接口类型
 */
public class GcpApiType {

    private MultiLangEnumBridge bridge;
    private String path;

    private boolean isRecTenant;

    public GcpApiType(MultiLangEnumBridge bridge, String path) {
        this(bridge, path, false);
    }

    public GcpApiType(MultiLangEnumBridge bridge, String path, boolean isRecTenant) {
        this.bridge = bridge;
        this.path = path;
        this.isRecTenant = isRecTenant;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getPath() {
        return path;
    }

    public boolean isRecTenant() {
        return isRecTenant;
    }
}
