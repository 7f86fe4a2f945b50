// Stand-in for the host platform's kd.bos.dbversion.IndustryVersionInfo: an installed product with its version, ISV and captions.
package kd.bos.dbversion;

import java.util.List;

public class IndustryVersionInfo {
    private final String productNumber;
    private final String version;
    private final String isv;
    private final List<VersionCaptionInfo> verCaption;

    public IndustryVersionInfo(String productNumber, String version, String isv, List<VersionCaptionInfo> verCaption) {
        this.productNumber = productNumber;
        this.version = version;
        this.isv = isv;
        this.verCaption = verCaption;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getVersion() {
        return version;
    }

    public String getIsv() {
        return isv;
    }

    public List<VersionCaptionInfo> getVerCaption() {
        return verCaption;
    }
}
