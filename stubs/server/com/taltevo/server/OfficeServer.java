// Stand-in for the office's HTTP server, which is not to be had: a small working server that keeps
// its data in memory, loaded from a JSON seed file, and answers the app's actions on
// POST <base>/index.php (form field "t" names the action). It also serves the seed's and the
// uploaded pictures by plain GET under the same base address.
package com.taltevo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfficeServer {
	private static final int PAGE = 20;
	private static final String[] TABLES = {"managers", "users", "notices", "services", "questions",
			"lift_questions", "suggestions", "comments"};

	private final HttpServer http;
	/** Where the seed's pictures lie (the seed file's folder); uploads go under upload/ there. */
	private final Path pictures;
	private final Path uploads;
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();

	/** Runs the server by itself: arguments port and seed file. */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("office server stand-in on http://127.0.0.1:" + args[0] + "/");
	}

	public static OfficeServer start(int port, File seed) throws IOException, JSONException {
		return new OfficeServer(port, seed);
	}

	private OfficeServer(int port, File seed) throws IOException, JSONException {
		pictures = seed.getAbsoluteFile().getParentFile().toPath();
		uploads = Files.createTempDirectory("office-uploads");
		load(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** Replaces all data with the seed's tables; a table that the seed lacks starts empty. */
	public synchronized void load(String seedJson) throws JSONException {
		JSONObject seed = new JSONObject(seedJson);
		tables.clear();
		for (String table : TABLES) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			JSONArray array = seed.optJSONArray(table);
			for (int i = 0; array != null && i < array.length(); i++) {
				rows.add(array.getJSONObject(i));
			}
			tables.put(table, rows);
		}
	}

	/** The rows of a table, as kept now. */
	public synchronized List<JSONObject> rows(String table) {
		return tables.get(table);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/index.php") && exchange.getRequestMethod().equals("POST")) {
				byte[] body = readAll(exchange.getRequestBody());
				Map<String, Object> form = parseForm(exchange.getRequestHeaders().getFirst("Content-Type"), body);
				JSONObject reply;
				synchronized (this) {
					reply = answer(form);
				}
				send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				Path root = path.startsWith("/upload/") ? uploads : pictures;
				Path file = root.resolve(path.substring(path.startsWith("/upload/") ? 8 : 1)).normalize();
				if (file.startsWith(root) && Files.isRegularFile(file)) {
					send(exchange, 200, "image/*", Files.readAllBytes(file));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Form fields: a String each, or a byte[] with its "name.filename" for an uploaded file. */
	static Map<String, Object> parseForm(String contentType, byte[] body) throws IOException {
		Map<String, Object> form = new HashMap<String, Object>();
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
			for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
				int headerEnd = part.indexOf("\r\n\r\n");
				if (headerEnd < 0) {
					continue;
				}
				String headers = part.substring(0, headerEnd);
				String value = part.substring(headerEnd + 4, part.length() - 2);
				String name = between(headers, "name=\"", "\"");
				String filename = headers.contains("filename=\"") ? between(headers, "filename=\"", "\"") : null;
				if (filename != null) {
					form.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
					form.put(name + ".filename", filename);
				} else {
					form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return form;
	}

	private static String between(String text, String start, String end) {
		int from = text.indexOf(start) + start.length();
		return text.substring(from, text.indexOf(end, from));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JSONObject reply(int code, String info, Object data) throws JSONException {
		return new JSONObject().put("message_code", code).put("message_info", info)
				.put("data", data == null ? new JSONObject() : data);
	}

	private static JSONObject refuse(String info) throws JSONException {
		return reply(0, info, null);
	}

	private JSONObject find(String table, Object id) {
		for (JSONObject row : tables.get(table)) {
			if (String.valueOf(row.opt("id")).equals(String.valueOf(id))) {
				return row;
			}
		}
		return null;
	}

	private JSONObject findBy(String table, String key, String value) {
		for (JSONObject row : tables.get(table)) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private JSONObject insert(String table, JSONObject row) throws JSONException {
		int id = 0;
		for (JSONObject other : tables.get(table)) {
			id = Math.max(id, other.getInt("id"));
		}
		tables.get(table).add(row.put("id", id + 1).put("create_time", now()));
		return row;
	}

	/** Newest first, 20 a page: of those older than min_id, newer than max_id, or of all. */
	private List<JSONObject> page(List<JSONObject> rows, Map<String, Object> form) throws JSONException {
		List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
		sorted.sort((a, b) -> b.optInt("id") - a.optInt("id"));
		List<JSONObject> page = new ArrayList<JSONObject>();
		String minId = (String) form.get("min_id");
		String maxId = (String) form.get("max_id");
		for (JSONObject row : sorted) {
			int id = row.getInt("id");
			if ((minId == null || id < Integer.parseInt(minId)) && (maxId == null || id > Integer.parseInt(maxId))) {
				page.add(row);
			}
		}
		return page.subList(0, Math.min(PAGE, page.size()));
	}

	/** A copy of row with only the given keys, missing ones as "". */
	private static JSONObject pick(JSONObject row, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String key : keys) {
			out.put(key, row.has(key) ? row.get(key) : "");
		}
		return out;
	}

	private int count(String table, String key, String value) {
		int n = 0;
		for (JSONObject row : tables.get(table)) {
			if (key == null || row.optString(key).equals(value)) {
				n++;
			}
		}
		return n;
	}

	private JSONObject answer(Map<String, Object> form) throws Exception {
		String action = String.valueOf(form.get("t"));
		JSONArray list = new JSONArray();
		switch (action) {
			case "adminLogin": {
				JSONObject manager = findBy("managers", "phone", (String) form.get("phone"));
				if (manager == null || !manager.getString("passwd").equals(form.get("user_passwd"))) {
					return refuse("手机号或密码错误");
				}
				if (manager.getInt("status") == 2) {
					return refuse("该账号已被禁用");
				}
				return reply(1, "登录成功", pick(manager, "id", "phone", "realname", "headimg", "role", "update_time", "create_time"));
			}
			case "getMeiLinCount": {
				int done = count("questions", "status", "3");
				return reply(1, "获取成功", new JSONObject()
						.put("NoticeCount", count("notices", null, null))
						.put("ServiceCount", count("services", null, null))
						.put("CommQuesDoneCount", done)
						.put("CommQuesUnDealCount", count("questions", null, null) - done)
						.put("SuggestCount", count("suggestions", null, null))
						.put("ManagerCount", count("managers", null, null))
						.put("UserCount", count("users", null, null)));
			}
			case "updateAdminPasswd": {
				JSONObject manager = findBy("managers", "phone", (String) form.get("phone"));
				if (manager == null || !manager.getString("passwd").equals(form.get("old_passwd"))) {
					return refuse("旧密码错误");
				}
				manager.put("passwd", form.get("new_passwd")).put("update_time", now());
				return reply(1, "密码修改成功，请重新登录", null);
			}
			case "getNotice":
				for (JSONObject notice : page(tables.get("notices"), form)) {
					JSONObject publisher = find("managers", notice.opt("admin_user_id"));
					list.put(pick(notice, "id", "title", "content", "create_time")
							.put("realname", publisher == null ? "" : publisher.getString("realname")));
				}
				return reply(1, "获取成功", list);
			case "pubNotice":
				if ("".equals(form.get("title")) || "".equals(form.get("content"))) {
					return refuse("标题和内容不能为空");
				}
				insert("notices", pick(new JSONObject(form), "admin_user_id", "title", "content"));
				return reply(1, "发布成功", null);
			case "delNotice":
				return delete("notices", form.get("notice_id"));
			case "getService":
				for (JSONObject service : page(tables.get("services"), form)) {
					list.put(pick(service, "id", "status", "create_time", "image", "text"));
				}
				return reply(1, "获取成功", list);
			case "pubService": {
				String image = "";
				if (form.get("img") instanceof byte[]) {
					image = "upload/" + System.nanoTime() + "_" + new File((String) form.get("img.filename")).getName();
					Files.write(uploads.resolve(image.substring(7)), (byte[]) form.get("img"));
				}
				if ("".equals(image) && "".equals(form.get("text"))) {
					return refuse("内容和图片不能都为空");
				}
				insert("services", new JSONObject().put("user_id", form.get("user_id")).put("text", form.get("text"))
						.put("image", image).put("status", 1));
				return reply(1, "发布成功", null);
			}
			case "delService":
				return delete("services", form.get("service_id"));
			case "getCommunityQuestions":
				for (JSONObject question : page(tables.get("questions"), form)) {
					JSONObject owner = find("users", question.opt("user_id"));
					list.put(pick(question, "id", "user_id", "reason", "text", "image", "status", "done_image",
							"create_time", "done_time")
							.put("nickname", owner == null ? "" : owner.getString("nickname"))
							.put("comments_num", count("comments", "question_id", question.getString("id"))));
				}
				return reply(1, "获取成功", list);
			case "dealQuestion": {
				JSONObject question = find("questions", form.get("qid"));
				if (!"2".equals(form.get("qtype")) || question == null) {
					return refuse("问题不存在");
				}
				String deal = String.valueOf(form.get("action"));
				if (deal.equals("dealing")) {
					question.put("status", 2);
				} else if (deal.equals("done")) {
					question.put("status", 3).put("done_time", now());
				} else if (deal.equals("cannotdone")) {
					question.put("status", 4).put("reason", form.get("reason")).put("done_time", now());
				} else {
					return refuse("未知的处理方式");
				}
				return reply(1, "处理成功", null);
			}
			case "getCommentInfoForQuestion": {
				List<JSONObject> comments = new ArrayList<JSONObject>();
				for (JSONObject comment : tables.get("comments")) {
					if (comment.optString("question_id").equals(form.get("question_id"))) {
						comments.add(comment);
					}
				}
				for (JSONObject comment : page(comments, form)) {
					JSONObject author = find("1".equals(comment.optString("user_type")) ? "managers" : "users",
							comment.opt("user_id"));
					list.put(pick(comment, "id", "question_id", "user_id", "user_type", "content", "create_time")
							.put("nick_name", author == null ? "" : author.optString("realname", author.optString("nickname")))
							.put("headimg", author == null ? "" : author.optString("headimg")));
				}
				return reply(1, "获取成功", list);
			}
			case "addCommentForQuestion":
				if (find("questions", form.get("question_id")) == null || "".equals(form.get("content"))) {
					return refuse("评论内容不能为空");
				}
				insert("comments", pick(new JSONObject(form), "user_type", "question_id", "content", "user_id"));
				return reply(1, "评论成功", null);
			case "getLiftQuestions":
				for (JSONObject question : page(tables.get("lift_questions"), form)) {
					list.put(pick(question, "id", "building_no", "lift_no", "nickname", "text", "image", "status", "create_time"));
				}
				return reply(1, "获取成功", list);
			case "getSuggestQuestions":
				for (JSONObject suggestion : page(tables.get("suggestions"), form)) {
					JSONObject owner = find("users", suggestion.opt("user_id"));
					list.put(pick(suggestion, "id", "category", "text", "create_time")
							.put("building_no", owner == null ? "" : owner.getString("building_no"))
							.put("house_no", owner == null ? "" : owner.getString("house_no"))
							.put("nickname", owner == null ? "" : owner.getString("nickname"))
							.put("headimg", owner == null ? "" : owner.getString("headimg")));
				}
				return reply(1, "获取成功", list);
			case "getManagers":
				for (JSONObject manager : page(tables.get("managers"), form)) {
					list.put(pick(manager, "id", "phone", "realname", "headimg", "role", "status"));
				}
				return reply(1, "获取成功", list);
			case "addManager":
				if (findBy("managers", "phone", (String) form.get("phone")) != null) {
					return refuse("该手机号已存在");
				}
				insert("managers", new JSONObject().put("phone", form.get("phone")).put("passwd", form.get("password"))
						.put("realname", form.get("realname")).put("role", form.get("role")).put("headimg", "")
						.put("status", 1).put("update_time", now()));
				return reply(1, "添加成功", null);
			case "updateRole": {
				JSONObject manager = find("managers", form.get("target_user_id"));
				if (manager == null) {
					return refuse("成员不存在");
				}
				manager.put("role", form.get("role")).put("update_time", now());
				return reply(1, "修改成功", null);
			}
			case "updateAdminStatus":
				return setStatus("managers", form.get("admin_user_id"), form.get("status"));
			case "getUsers":
				for (JSONObject user : page(tables.get("users"), form)) {
					list.put(pick(user, "id", "phone", "nickname", "headimg", "building_no", "house_no", "status"));
				}
				return reply(1, "获取成功", list);
			case "updateUserStatus":
				return setStatus("users", form.get("user_id"), form.get("status"));
			default:
				return refuse("未知的操作");
		}
	}

	private JSONObject delete(String table, Object id) throws JSONException {
		JSONObject row = find(table, id);
		if (row == null) {
			return refuse("该条已不存在");
		}
		tables.get(table).remove(row);
		return reply(1, "删除成功", null);
	}

	private JSONObject setStatus(String table, Object id, Object status) throws JSONException {
		JSONObject row = find(table, id);
		if (row == null || !("1".equals(status) || "2".equals(status))) {
			return refuse("修改失败");
		}
		row.put("status", Integer.parseInt((String) status));
		return reply(1, "修改成功", null);
	}
}
