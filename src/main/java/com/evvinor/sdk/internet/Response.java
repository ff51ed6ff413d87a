/*
 * Keeps the raw body text and parses it anew on each asJSONObject call; a body that is not a JSON
 * object becomes SystemException carrying the body.
 */
package com.evvinor.sdk.internet;

import com.evvinor.sdk.base.SystemException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的内容
 */
public class Response {
	private String body;

	public Response(String body) {
		this.body = body;
	}

	public JSONObject asJSONObject() throws SystemException {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new SystemException("返回的内容不是JSON: " + body, e);
		}
	}
}
