/*
 * Stand-in for the SDK's API server (BusinessHelper.BASE_URL), which can't be had here.
 * It answers the SDK's form POSTs to /{field}/{action}.json from data held in memory: the one
 * app of stubs/app.properties, and the users and clicks that the requests make. It also records
 * a click when a phone opens the link that a QR code holds (a proxy-form GET of
 * http://app.promo-sdk.example/... or http://app.sample.example/...).
 * start() serves it, with QrImageService, on a port of this machine and points the SDK at it.
 */
package com.evvinor.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer implements HttpHandler {
	private static HttpServer server;

	/** {id or user name}-{appKey}, then -{channel code} where the link carries one */
	private static final Pattern LINK = Pattern.compile("/(.+?)-(\\d+)(?:-.*)?");
	/** the last part inside the User-Agent's parentheses, such as "MI 2 Build/IMM76D" */
	private static final Pattern DEVICE = Pattern.compile("\\(([^)]*)\\)");

	private final Properties app = new Properties();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<Click> clicks = new ArrayList<Click>();

	static class User {
		int id;
		String username;
		String code;
	}

	static class Click {
		User user;
		String appKey;
		String model;
		Date addTime;
		Date activateTime;
	}

	/**
	 * Serves the API server and the QR image service on one port of this machine, once a JVM, and
	 * points the SDK at them: evvinor.baseUrl for the API, http.proxyHost and http.proxyPort for the
	 * plain http URLs of the QR images and the links.
	 */
	public static synchronized HttpServer start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", new ApiServer("stubs/app.properties"));
			server.createContext("/api.php", new QrImageService());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			int port = server.getAddress().getPort();
			System.setProperty("evvinor.baseUrl", "http://127.0.0.1:" + port + "/");
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
		}
		return server;
	}

	public ApiServer(String appFile) throws IOException {
		try (InputStream in = new FileInputStream(appFile)) {
			app.load(in);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && path.endsWith(".json")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JSONObject answer;
				synchronized (this) {
					answer = answer(path.substring(1, path.length() - ".json".length()), form(body));
				}
				send(exchange, 200, "application/json", answer.toJSONString());
			} else if ("GET".equals(exchange.getRequestMethod())) {
				String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
				boolean recorded;
				synchronized (this) {
					recorded = openLink(path, userAgent == null ? "" : userAgent);
				}
				send(exchange, recorded ? 200 : 404, "text/plain; charset=UTF-8", recorded ? "ok" : "no such link");
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(String call, Map<String, String> form) {
		switch (call) {
		case "user/generate": {
			String username = form.get("username");
			if (username == null || username.trim().isEmpty()) {
				return failure("用户名不能为空");
			}
			User user = users.get(username);
			if (user == null) {
				user = new User();
				user.id = users.size() + 1;
				user.username = username;
				user.code = Integer.toString(user.id * 7919 + 100000, 36);
				users.put(username, user);
			}
			return success().fluentPut("user", userJson(user));
		}
		case "user/view": {
			User user = users.get(form.get("user.username"));
			return user == null ? failure("用户不存在") : success().fluentPut("user", userJson(user));
		}
		case "user/channel": {
			User user = users.get(form.get("user.username"));
			return user == null ? failure("用户不存在") : success().fluentPut("code", user.code);
		}
		case "app/app":
			if (!app.getProperty("appKey").equals(form.get("appKey"))) {
				return failure("应用不存在");
			}
			return success().fluentPut("android", new JSONObject().fluentPut("app", new JSONObject()
					.fluentPut("img", app.getProperty("img")).fluentPut("code", "-" + app.getProperty("appKey"))));
		case "click/app":
		case "summary/app": {
			if (!credentialsHold(form)) {
				return failure("应用的appKey或appSecret不正确");
			}
			User user = users.get(form.get("username"));
			if (user == null) {
				return failure("用户不存在");
			}
			List<Click> mine = new ArrayList<Click>();
			int activated = 0;
			for (Click click : clicks) {
				if (click.user == user && click.appKey.equals(form.get("appKey"))) {
					mine.add(click);
					activated += click.activateTime == null ? 0 : 1;
				}
			}
			if (call.equals("summary/app")) {
				BigDecimal price = new BigDecimal(app.getProperty("price")).multiply(new BigDecimal(activated));
				return success().fluentPut("summary", new JSONObject().fluentPut("price", price.toPlainString())
						.fluentPut("click", mine.size()).fluentPut("activate", activated));
			}
			// clicks are kept in the order of their addTime
			if ("true".equals(form.get("query.desc"))) {
				Collections.reverse(mine);
			}
			int offset = Math.min(Integer.parseInt(form.get("offset")), mine.size());
			int end = Math.min(offset + Integer.parseInt(form.get("max")), mine.size());
			List<JSONObject> page = new ArrayList<JSONObject>();
			for (Click click : mine.subList(offset, end)) {
				page.add(new JSONObject().fluentPut("model", click.model).fluentPut("addTime", time(click.addTime))
						.fluentPut("activateTime", click.activateTime == null ? null : time(click.activateTime)));
			}
			return success().fluentPut("clicks", page);
		}
		case "click/activate":
			if (!credentialsHold(form)) {
				return failure("应用的appKey或appSecret不正确");
			}
			for (int i = clicks.size() - 1; i >= 0; i--) {
				Click click = clicks.get(i);
				if (click.activateTime == null && click.appKey.equals(form.get("appKey"))
						&& click.model.contains(form.get("model"))) {
					click.activateTime = new Date();
					return success();
				}
			}
			return failure("没有可激活的点击");
		default:
			return failure("未知的接口: " + call);
		}
	}

	/** A phone opened a QR code's link: a click of that user on that app. */
	private boolean openLink(String path, String userAgent) {
		Matcher link = LINK.matcher(path);
		if (!link.matches() || !app.getProperty("appKey").equals(link.group(2))) {
			return false;
		}
		// the link names the user by id, or, from EvviNorQrCodeActivity, by name
		User user = users.get(link.group(1));
		for (User each : users.values()) {
			if (user == null && String.valueOf(each.id).equals(link.group(1))) {
				user = each;
			}
		}
		if (user == null) {
			return false;
		}
		String model = userAgent;
		Matcher device = DEVICE.matcher(userAgent);
		if (device.find()) {
			String[] parts = device.group(1).split(";");
			model = parts[parts.length - 1].trim();
		}
		Click click = new Click();
		click.user = user;
		click.appKey = link.group(2);
		click.model = model;
		click.addTime = new Date();
		clicks.add(click);
		return true;
	}

	private boolean credentialsHold(Map<String, String> form) {
		return app.getProperty("appKey").equals(form.get("appKey"))
				&& app.getProperty("appSecret").equals(form.get("appSecret"));
	}

	private static JSONObject userJson(User user) {
		return new JSONObject().fluentPut("id", user.id).fluentPut("username", user.username);
	}

	private static JSONObject success() {
		return new JSONObject().fluentPut("status", 1);
	}

	private static JSONObject failure(String msg) {
		return new JSONObject().fluentPut("status", 0).fluentPut("msg", msg);
	}

	private static String time(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
