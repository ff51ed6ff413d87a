/*
 * Plain holder of one AppBean; getApp returns null until setApp is called.
 */
package com.evvinor.sdk.bean;

/**
 * app/app 接口返回的 android 字段
 */
public class AndroidBean {
	private AppBean app;

	public AppBean getApp() {
		return app;
	}

	public void setApp(AppBean app) {
		this.app = app;
	}
}
