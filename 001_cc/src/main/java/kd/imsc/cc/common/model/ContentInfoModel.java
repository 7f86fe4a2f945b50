package kd.imsc.cc.common.model;

/**
 * One row of the content package list: the package fields of the detail plus the content id.
 */
public class ContentInfoModel extends ContentDetailModel {

	private Long contentId;

	public Long getContentId() {
		return contentId;
	}

	public void setContentId(Long contentId) {
		this.contentId = contentId;
	}
}
