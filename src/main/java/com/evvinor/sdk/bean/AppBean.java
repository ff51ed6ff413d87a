/*
 * Plain holder of two strings, img and code, each null until its setter is called.
 */
package com.evvinor.sdk.bean;

/**
 * 应用信息：logo地址和推广码
 */
public class AppBean {
	private String img;
	private String code;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
