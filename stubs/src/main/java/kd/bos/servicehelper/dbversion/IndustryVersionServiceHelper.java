// Stand-in for the host platform's kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper: installed product versions as configured in standin.service.Versions.
package kd.bos.servicehelper.dbversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.VersionCaptionInfo;
import standin.service.Versions;

public final class IndustryVersionServiceHelper {
    private IndustryVersionServiceHelper() {
    }

    /** The product's version info, or null when it is not configured (an ISV, when configured, must match). */
    public static IndustryVersionInfo getVersion(String productNumber, String isv) {
        for (Versions.Product p : Versions.products()) {
            if (p.number.equals(productNumber) && (p.isv == null || p.isv.equals(isv))) {
                return info(p, isv);
            }
        }
        return null;
    }

    /** The configured products of a group (property .group) for an ISV. */
    public static List<IndustryVersionInfo> getCaption(String isv, String group) {
        List<IndustryVersionInfo> list = new ArrayList<>();
        for (Versions.Product p : Versions.products()) {
            if (group != null && group.equals(p.group) && (p.isv == null || p.isv.equals(isv))) {
                list.add(info(p, isv));
            }
        }
        return list;
    }

    private static IndustryVersionInfo info(Versions.Product p, String isv) {
        List<VersionCaptionInfo> captions = p.caption == null ? Collections.<VersionCaptionInfo>emptyList()
                : Collections.singletonList(new VersionCaptionInfo(p.caption));
        return new IndustryVersionInfo(p.number, p.version, p.isv == null ? isv : p.isv, captions);
    }
}
