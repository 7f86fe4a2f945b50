/*
 * Holds key names for a GCP package description: package number, name, summary, dates, level and
 * business object numbers and names, picture, version and file links. Two nested classes hold the
 * keys for file info and for resource type entries. Spelling and case vary between keys, as in
 * pkgNumber, createdate and pkgpicurl, so each must be used exactly as written.
 */
package kd.imsc.cc.common.constants;

public class GCPConstant {
    public static final String GCP_PKGNUMBER = "pkgNumber";
    public static final String GCP_PKGNAME = "pkgName";
    public static final String GCP_PKGSUMMERY = "pkgSummery";
    public static final String GCP_CREATEDATE = "createdate";
    public static final String GCP_LEVEL1NUM = "level1Num";
    public static final String GCP_LEVEL2NUM = "level2Num";
    public static final String GCP_BIZOBJECTNUM = "bizObjectNum";
    public static final String GCP_LEVEL1NAME = "level1Name";
    public static final String GCP_LEVEL2NAME = "level2Name";
    public static final String GCP_BIZOBJECTNAME = "bizObjectName";
    /**
     * Same "longnumber" value as ResourceType.LONGNUMBER and FieldConstant.BILL_LONGNUMBER.
     */
    public static final String GCP_LONGNUMBER = "longnumber";
    public static final String GCP_FULLNAME = "fullname";
    /**
     * A separate key from GCP_PKGPICURL; the two are not interchangeable.
     */
    public static final String GCP_PKGPICBASE64 = "pkgPicBase64";
    public static final String GCP_VERSION = "version";
    public static final String GCP_PKGPICURL = "pkgpicurl";
    public static final String GCP_MODIFYDATE = "modifyDate";
    public static final String PKG_FILEURL= "pkgFileUrl";
    public static final String DETAIL_TEXT = "detailText";
    public static final String PACKAGE_INFOCONTENT = "packageInfoContent";


    /**
     * Keys for a file info record: file name, business object type, bill name and the files list.
     */
    public static class GCPInfo{
        public static final String FILENAME = "fileName";
        public static final String BUSINESS_OBJECTTYPE = "businessObjectType";
        public static final String BILLNAME = "billName";
        public static final String FILES = "files";
    }
    /**
     * Keys for a resource type entry, including level and parent number, which place it within a
     * hierarchy.
     */
    public static class ResourceType {
        public static final String NUMBER = "number";
        public static final String NAME = "name";
        public static final String LONGNUMBER = "longnumber";
        public static final String LEVEL = "level";
        public static final String PARENT_NUMBER = "parent_number";
    }
}
