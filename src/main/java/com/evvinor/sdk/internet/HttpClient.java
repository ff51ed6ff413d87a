/*
 * Sends one form-encoded POST and returns the whole response body as text wrapped in Response,
 * turning every failure into SystemException.
 */
package com.evvinor.sdk.internet;

import com.evvinor.sdk.base.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 以UTF-8表单的形式POST参数
 */
public class HttpClient {

	/**
	 * Pairs are joined in array order; for example a=1 and b="x y" become a=1&b=x+y. A non-200
	 * status is thrown directly, connection errors are wrapped with the URL, and the connection is
	 * disconnected in finally either way.
	 */
	public Response post(String url, PostParameter[] params) throws SystemException {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (PostParameter param : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			byte[] data = form.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new SystemException("请求失败，状态码 " + status + ": " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until end of stream in 4096-byte chunks, then decodes all the bytes as UTF-8
			// at once, so a multi-byte character split across two chunks stays intact.
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new Response(body.toString("UTF-8"));
		} catch (IOException e) {
			throw new SystemException("无法连接服务器: " + url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
