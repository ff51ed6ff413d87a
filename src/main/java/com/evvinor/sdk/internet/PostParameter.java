/*
 * Immutable name/value pair for HttpClient's form; the int constructor stores the decimal text, so
 * 10000 becomes "10000".
 */
package com.evvinor.sdk.internet;

/**
 * 表单提交的一个参数
 */
public class PostParameter {
	private String name;
	private String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public PostParameter(String name, int value) {
		this(name, String.valueOf(value));
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
