/*
 * Reads installed version records through IndustryVersionServiceHelper and reduces each to a
 * single string: the platform version and ISV of the record keyed by COSMIC and KD, and a
 * permission caption taken from the KD/STARRY caption list. Every method is a stateless static
 * call that returns null when the service reports nothing usable, so callers must check for null.
 */
package kd.imsc.cc.business.iprm.gcpapi;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dbversion.VersionCaptionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.util.StringUtils;

public class PermissionHelper {


    private static final Log logger = LogFactory.getLog(PermissionHelper.class);
    private static final String PERMISSION = "permission";

    /**
     * COSMIC and KD are passed to getVersion, while KD and STARRY go to getCaption; the key order
     * differs between the two lookups.
     */
    private static final String COSMIC = "cosmic_bos";
    private static final String KD = "kingdee";

    private static final String STARRY = "starry";

    /**
     * 获取苍穹平台版本
     *
     * @return 平台版本
     */
    public static String getKdCosmicVersion() {
        IndustryVersionInfo versionInfo = IndustryVersionServiceHelper.getVersion(COSMIC, KD);
        if (versionInfo == null) {
            return null;
        }
        return versionInfo.getVersion();
    }

    /**
     * 获取星瀚权限版本
     *
     * @return isvVersion 星瀚权限版本 */
    public static String getKdStarryVersion() {
        // 获取许可信息
        List<IndustryVersionInfo> captionList = IndustryVersionServiceHelper.getCaption(KD, STARRY);
        if (captionList == null || captionList.isEmpty()){
            return null;
        }

        // 筛选出许可里的星瀚权限版本
        List<IndustryVersionInfo> galaxyVersions = captionList.stream()
                .filter(v -> StringUtils.isNotEmpty(v.getProductNumber())
                        && v.getProductNumber().startsWith("constellation"))
                .collect(Collectors.toList());

        // Only records whose product number starts with "constellation" count; null or empty
        // product numbers are dropped before startsWith is called.
        if(galaxyVersions == null || galaxyVersions.isEmpty()){
            return null;
        }

        // 有多个权限版本，获取版本最新的IndustryVersionInfo
        IndustryVersionInfo galaxyVersion = galaxyVersions.stream()
                .max(Comparator.comparing(IndustryVersionInfo::getVersion)).get();
        // The filtered list is non-empty here, so max always yields a record: the one whose
        // getVersion is greatest by String ordering.
        List<VersionCaptionInfo> verCaption = galaxyVersion.getVerCaption();
        if (CollectionUtils.isEmpty(verCaption)) {
            return null;
        }
        // Only the first caption of that record is returned; any further captions are ignored.
        return verCaption.get(0).getCaption();
    }


    /**
     * 获取isv
     *
     * @return isv
     */
    public static String getIsv() {
        // Uses the same lookup as getKdCosmicVersion but reads the ISV field of the record.
        IndustryVersionInfo versionInfo = IndustryVersionServiceHelper.getVersion(COSMIC, KD);
        if (versionInfo == null) {
            return null;
        }
        return versionInfo.getIsv();
    }
}
