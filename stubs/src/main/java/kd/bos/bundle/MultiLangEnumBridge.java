// Stand-in for the host platform's kd.bos.bundle.MultiLangEnumBridge: a translatable text (default text, resource key, project).
package kd.bos.bundle;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The text in the current language, loaded like any other resource string. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
