/*
 * One page of content list results: a total count, a pack string, and the items, which fastjson
 * reads from and writes to the JSON key data.
 */
package kd.imsc.cc.common.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ContentListModel {

	/**
	 * Held apart from cloudList; nothing here ties it to the list's size.
	 */
	private int totalCount;

	private String pack;

	@JSONField(name = "data")
	private List<ContentInfoModel> cloudList;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public List<ContentInfoModel> getCloudList() {
		return cloudList;
	}

	public void setCloudList(List<ContentInfoModel> cloudList) {
		this.cloudList = cloudList;
	}
}
