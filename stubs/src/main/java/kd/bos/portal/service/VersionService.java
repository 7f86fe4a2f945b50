// Stand-in for the host platform's kd.bos.portal.service.VersionService: the installed products' versions as configured in standin.service.Versions.
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;
import standin.service.Versions;

public final class VersionService {
    private VersionService() {
    }

    public static List<Version> getVersionInfos() {
        List<Version> list = new ArrayList<>();
        for (Versions.Product p : Versions.products()) {
            list.add(new Version(p.number, p.version));
        }
        return list;
    }
}
