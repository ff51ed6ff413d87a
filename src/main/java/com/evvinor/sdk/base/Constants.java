/*
 * Response status codes compared against the server's status field, plus a directory name.
 */
package com.evvinor.sdk.base;

public class Constants {

	/**
	 * 请求返回成功
	 */
	public static final int SUCCESS = 1;

	/**
	 * 请求返回失败
	 */
	public static final int FAIL = 0;
	
	/**
	 * 下载文件目录
	 */
	public static final String APP_DIR_NAME = "download";

}
