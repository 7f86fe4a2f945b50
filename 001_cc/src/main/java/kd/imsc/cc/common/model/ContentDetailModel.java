/*
 * Holds one content package's detail as plain properties, read and written through getters and
 * setters that do no checks and derive nothing. Four fields carry fastjson JSONField names that
 * differ from the Java names, so the JSON keys stay fixed even if fields are renamed. Most dates
 * are kept as strings, while releaseDate is a java.util.Date. version is the only field given an
 * initial value; other object fields start null and primitive ones start at zero or false.
 */
package kd.imsc.cc.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContentDetailModel {

	private String creator;

	private String pkgPicBase64;

	/**
	 * Read from and written to the JSON key createorg, not createOrg.
	 */
	@JSONField(name = "createorg")
	private String createOrg;

	private String modifyDate;

	/**
	 * Bound to the JSON key packageInfoContent, so the short field name never appears on the wire.
	 */
	@JSONField(name = "packageInfoContent")
	private String pInfoContent;

	private String detailText;

	private String level1Name;

	private String adaindustry;

	private String modifier;

	/**
	 * Uses the JSON key createdate; kept as a string, so no date parsing happens here.
	 */
	@JSONField(name = "createdate")
	private String createDate;

	private String pkgSummery;

	private String classification;

	/**
	 * Given an initial value so it is not null when the source never sets it.
	 */
	private String version = "";

	private String level1Num;

	private String evaquantity;

	private String applyProduct;

	private String authorName;

	private String pkgName;

	private String grade;

	private String pkgNumber;

	/**
	 * The setter keeps the given list reference and the getter returns it, so changes made through
	 * either side show in this model.
	 */
	private List<String> domain;

	/**
	 * A list of string-to-string maps stored as given; this class reads no keys from them.
	 */
	private List<Map<String, String>> picList;

	/**
	 * An int, so a missing value reads as 0 rather than null.
	 */
	private int contentType;

	private List<String> starryVersion;

	private String createTeam;

	/**
	 * An int, so a missing value reads as 0 rather than null.
	 */
	private int installCount;

	private String outLinkUrl;

	/**
	 * Its accessors are isMappingVersion and setMappingVersion, so bean-style tools see a property
	 * named mappingVersion, not the field name.
	 */
	private boolean isMappingVersion;

	/**
	 * Accessors isMappingLang and setMappingLang expose it as the bean property mappingLang.
	 */
	private boolean isMappingLang;

	private String supportlanguage;

	private String telphone;

	/**
	 * Accessors isEncrypt and setEncrypt expose it as the bean property encrypt.
	 */
	private boolean isEncrypt;

	private boolean backwards;

	private List<String> scene;

	/**
	 * Uses the JSON key releasedate and is the only field typed as Date rather than a string.
	 */
	@JSONField(name = "releasedate")
	private Date releaseDate;
	
	private String appVision;
	
	private String lightDetail;

	public String getCreateTeam() {
		return createTeam;
	}

	public void setCreateTeam(String createTeam) {
		this.createTeam = createTeam;
	}

	public String getAppVision() {
		return appVision;
	}

	public void setAppVision(String appVision) {
		this.appVision = appVision;
	}

	public String getCreator() {
		return creator;
	}

	public String getLightDetail() {
		return lightDetail;
	}

	public void setLightDetail(String lightDetail) {
		this.lightDetail = lightDetail;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getPkgPicBase64() {
		return pkgPicBase64;
	}

	public void setPkgPicBase64(String pkgPicBase64) {
		this.pkgPicBase64 = pkgPicBase64;
	}

	public String getCreateOrg() {
		return createOrg;
	}

	public void setCreateOrg(String createOrg) {
		this.createOrg = createOrg;
	}

	public String getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	/**
	 * The lowercase p after get follows the field name as written, so the bean property name stays
	 * pInfoContent.
	 */
	public String getpInfoContent() {
		return pInfoContent;
	}

	public void setpInfoContent(String pInfoContent) {
		this.pInfoContent = pInfoContent;
	}

	public String getDetailText() {
		return detailText;
	}

	public void setDetailText(String detailText) {
		this.detailText = detailText;
	}

	public String getLevel1Name() {
		return level1Name;
	}

	public void setLevel1Name(String level1Name) {
		this.level1Name = level1Name;
	}

	public String getAdaindustry() {
		return adaindustry;
	}

	public void setAdaindustry(String adaindustry) {
		this.adaindustry = adaindustry;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getPkgSummery() {
		return pkgSummery;
	}

	public void setPkgSummery(String pkgSummery) {
		this.pkgSummery = pkgSummery;
	}

	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLevel1Num() {
		return level1Num;
	}

	public void setLevel1Num(String level1Num) {
		this.level1Num = level1Num;
	}

	public String getEvaquantity() {
		return evaquantity;
	}

	public void setEvaquantity(String evaquantity) {
		this.evaquantity = evaquantity;
	}

	public String getApplyProduct() {
		return applyProduct;
	}

	public void setApplyProduct(String applyProduct) {
		this.applyProduct = applyProduct;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getPkgNumber() {
		return pkgNumber;
	}

	public void setPkgNumber(String pkgNumber) {
		this.pkgNumber = pkgNumber;
	}

	public List<String> getDomain() {
		return domain;
	}

	public void setDomain(List<String> domain) {
		this.domain = domain;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public List<String> getStarryVersion() {
		return starryVersion;
	}

	public void setStarryVersion(List<String> starryVersion) {
		this.starryVersion = starryVersion;
	}

	public int getInstallCount() {
		return installCount;
	}

	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}

	public String getOutLinkUrl() {
		return outLinkUrl;
	}

	public void setOutLinkUrl(String outLinkUrl) {
		this.outLinkUrl = outLinkUrl;
	}

	public boolean isMappingVersion() {
		return isMappingVersion;
	}

	public void setMappingVersion(boolean mappingVersion) {
		isMappingVersion = mappingVersion;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public boolean isMappingLang() {
		return isMappingLang;
	}

	public void setMappingLang(boolean mappingLang) {
		isMappingLang = mappingLang;
	}

	public String getSupportlanguage() {
		return supportlanguage;
	}

	public void setSupportlanguage(String supportlanguage) {
		this.supportlanguage = supportlanguage;
	}

	public boolean isEncrypt() {
		return isEncrypt;
	}

	public void setEncrypt(boolean encrypt) {
		isEncrypt = encrypt;
	}

	public boolean isBackwards() {
		return backwards;
	}

	public void setBackwards(boolean backwards) {
		this.backwards = backwards;
	}

	public List<String> getScene() {
		return scene;
	}

	public void setScene(List<String> scene) {
		this.scene = scene;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Stores the given Date object itself; Date is mutable, so later changes by the caller show
	 * here.
	 */
	public void setReleaseDate(Date releasedate) {
		this.releaseDate = releasedate;
	}

	public List<Map<String, String>> getPicList() {
		return picList;
	}

	public void setPicList(List<Map<String, String>> picList) {
		this.picList = picList;
	}
}
