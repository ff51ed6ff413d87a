/*
 * Single checked exception that the network and parsing code wraps its failures in, keeping the
 * cause when there is one.
 */
package com.evvinor.sdk.base;

/**
 * 网络请求或数据解析失败时抛出的异常
 */
public class SystemException extends Exception {

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}

	public SystemException(String message) {
		super(message);
	}
}
