/*
 * Plain holder of a single id string, null until setId is called.
 */
package com.evvinor.sdk.bean;

/**
 * 推广用户
 */
public class UserBean {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
