/*
 * Holds one click record and turns a JSON array of them into a list, parsing each element with
 * fastjson, which fills the fields through the setters by key name.
 */
package com.evvinor.sdk.bean;

import com.alibaba.fastjson.JSON;
import com.evvinor.sdk.base.SystemException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 一次点击记录：机型、点击时间、激活时间（未激活时为null）
 */
public class RecordBean {
	private String model;
	private String addTime;
	private String activateTime;

	/**
	 * Keeps array order; an empty array gives an empty list, and one bad element fails the whole
	 * call with SystemException rather than returning a partial list.
	 */
	public static List<RecordBean> constructList(JSONArray array) throws SystemException {
		List<RecordBean> list = new ArrayList<RecordBean>();
		try {
			for (int i = 0; i < array.length(); i++) {
				list.add(JSON.parseObject(array.getJSONObject(i).toString(), RecordBean.class));
			}
		} catch (JSONException | com.alibaba.fastjson.JSONException e) {
			throw new SystemException("点击记录无法解析", e);
		}
		return list;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public String getActivateTime() {
		return activateTime;
	}

	public void setActivateTime(String activateTime) {
		this.activateTime = activateTime;
	}
}
