// Stand-in for the host platform's kd.bos.dbversion.VersionCaptionInfo: the display caption of a product version.
package kd.bos.dbversion;

public class VersionCaptionInfo {
    private final String caption;

    public VersionCaptionInfo(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
