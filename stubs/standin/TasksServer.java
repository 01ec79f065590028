// Replacement for the tasks service (mail.google.com/tasks) used by runs and tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tasks service as Helper talks to it, on 127.0.0.1:80 (point mail.google.com there with
 * -Djdk.net.hosts.file). GET .../ig?auth=TOKEN signs in with a token from addToken and sets the GTL
 * cookie; GET .../ig with a known GTL cookie stays on .../ig, an unknown one is sent to the sign-in
 * page; POST .../r/ig runs the action_list of form field r on in-memory lists and tasks. A request
 * without a known cookie answers 403, an unknown action 400, and failNext (a 5xx) fails the next
 * POST. The first list made is the default list.
 */
public class TasksServer {
	/** A list (list null) or a task. kids: a list's top-level tasks or a task's subtasks, in order. */
	public static class Entity {
		public final String id;
		public String name = "", notes = "", date, list, parent;
		public boolean completed;
		public final List<String> kids = new ArrayList<String>();

		Entity(String id) {
			this.id = id;
		}
	}

	final Map<String, Entity> items = new LinkedHashMap<String, Entity>();
	final List<String> lists = new ArrayList<String>();
	final Set<String> tokens = new HashSet<String>(), cookies = new HashSet<String>();
	String defaultList;
	/** Bumped on each change. */
	long point = 1;
	int seq;
	/** When set, the next POST answers this status. */
	public volatile int failNext;
	private HttpServer server;

	public synchronized void addToken(String token) {
		tokens.add(token);
	}

	/** A GTL cookie value that counts as signed in (the custom account's). */
	public synchronized void addCookie(String value) {
		cookies.add(value);
	}

	public synchronized Entity get(String id) {
		return items.get(id);
	}

	/** The first list or task with this name, or null. */
	public synchronized Entity find(String name) {
		for (Entity e : items.values()) {
			if (e.name.equals(name)) return e;
		}
		return null;
	}

	public synchronized String addList(String name) throws JSONException {
		return create(null, null, 0, new JSONObject().put("name", name));
	}

	/** Appends a task under parent, a list or a task id; delta as in an update. */
	public synchronized String addTask(String parent, JSONObject delta) {
		Entity p = items.get(parent);
		return create(p.list == null ? p.id : p.list, parent, p.kids.size(), delta);
	}

	/** Changes one field as an update does ("deleted" true removes the task). */
	public synchronized void edit(String id, String key, Object value) throws JSONException {
		update(id, new JSONObject().put(key, value));
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Stops listening (a connection error for the client); start() listens again. */
	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body = "";
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		synchronized (this) {
			String cookie = null;
			for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
				for (String c : h.split(";")) {
					if (c.trim().startsWith("GTL=")) cookie = c.trim().substring(4);
				}
			}
			if (path.startsWith("/accounts/")) {
				body = "<html>Sign in</html>";
			} else if (!path.startsWith("/tasks/")) {
				status = 404;
			} else if (path.endsWith("/r/ig") && "POST".equals(ex.getRequestMethod())) {
				if (!cookies.contains(cookie)) {
					status = 403;
				} else if (failNext > 0) {
					status = failNext;
					failNext = 0;
				} else {
					try {
						body = answer(new JSONObject(form(ex.getRequestBody(), "r"))).toString();
					} catch (JSONException | RuntimeException e) {
						status = 400;
					}
				}
			} else if (path.endsWith("/ig")) {
				String token = query != null && query.startsWith("auth=") ? query.substring(5) : null;
				if (token != null && tokens.contains(token)) {
					cookie = "c" + (++seq);
					cookies.add(cookie);
					ex.getResponseHeaders().add("Set-Cookie", "GTL=" + cookie + "; Path=/tasks");
				} else if (token != null || !cookies.contains(cookie)) {
					status = 302;
					ex.getResponseHeaders().add("Location", "/accounts/ServiceLogin");
				}
			} else {
				status = 404;
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String form(InputStream in, String field) throws IOException {
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			if (pair.startsWith(field + "=")) {
				return URLDecoder.decode(pair.substring(field.length() + 1), "UTF-8");
			}
		}
		return "{}";
	}

	/**
	 * Runs the actions in order. "results" has one entry per action, new_id for a create. A client
	 * whose latest_sync_point is older than a change also gets the lists, the user and the tasks of
	 * its current_list_id.
	 */
	JSONObject answer(JSONObject req) throws JSONException {
		boolean behind = req.has("latest_sync_point") && req.getLong("latest_sync_point") < point;
		JSONObject out = new JSONObject();
		JSONArray results = new JSONArray();
		JSONArray actions = req.getJSONArray("action_list");
		for (int i = 0; i < actions.length(); i++) {
			JSONObject a = actions.getJSONObject(i);
			String type = a.getString("action_type");
			JSONObject result = new JSONObject();
			if ("get_all".equals(type)) {
				getAll(out, a.getString("list_id"));
			} else if ("create".equals(type)) {
				JSONObject d = a.getJSONObject("entity_delta");
				boolean group = "GROUP".equals(d.getString("entity_type"));
				result.put("new_id", create(group ? null : a.getString("list_id"),
						group ? null : a.getString("parent_id"), a.optInt("index"), d));
			} else if ("update".equals(type)) {
				update(a.getString("id"), a.getJSONObject("entity_delta"));
			} else if ("move".equals(type)) {
				move(a);
			} else if ("update_user".equals(type)) {
				JSONArray ids = a.getJSONArray("clear_list_ids");
				for (int j = 0; j < ids.length(); j++) {
					clearCompleted(items.get(ids.getString(j)));
				}
			} else {
				throw new IllegalArgumentException("unknown action " + type);
			}
			results.put(result);
		}
		if (behind && !out.has("tasks")) {
			getAll(out, req.optString("current_list_id"));
		}
		return out.put("results", results).put("latest_sync_point", point);
	}

	/** All lists and the user; for a list id also its child_entity and its tasks. */
	void getAll(JSONObject out, String listId) throws JSONException {
		String requested = listId.isEmpty() ? defaultList : listId;
		JSONArray ls = new JSONArray();
		for (String id : lists) {
			JSONObject l = new JSONObject().put("id", id).put("name", items.get(id).name);
			if (id.equals(listId)) {
				JSONArray kids = new JSONArray();
				for (String kid : items.get(id).kids) {
					kids.put(new JSONObject().put("id", kid));
				}
				l.put("child_entity", kids);
			}
			ls.put(l);
		}
		out.put("lists", ls);
		out.put("user", new JSONObject().put("default_list_id", defaultList)
				.put("requested_list_id", requested));
		if (!listId.isEmpty()) {
			JSONArray tasks = new JSONArray();
			if (items.containsKey(listId)) putTasks(tasks, items.get(listId).kids);
			out.put("tasks", tasks);
		}
	}

	void putTasks(JSONArray tasks, List<String> ids) throws JSONException {
		for (String id : ids) {
			Entity e = items.get(id);
			JSONObject t = new JSONObject().put("id", id).put("name", e.name).put("notes", e.notes)
					.put("completed", e.completed).put("list_id", new JSONArray().put(e.list));
			if (e.date != null) t.put("task_date", e.date);
			if (!e.kids.isEmpty()) t.put("child_id", new JSONArray(e.kids));
			tasks.put(t);
			putTasks(tasks, e.kids);
		}
	}

	/** A list when list is null, else a task put at index under parent. */
	String create(String list, String parent, int index, JSONObject delta) {
		Entity e = new Entity((list == null ? "l" : "t") + (++seq));
		items.put(e.id, e);
		if (list == null) {
			lists.add(e.id);
			if (defaultList == null) defaultList = e.id;
		} else {
			e.list = list;
			e.parent = parent;
			List<String> kids = items.get(parent).kids;
			kids.add(Math.min(index, kids.size()), e.id);
		}
		update(e.id, delta);
		return e.id;
	}

	void update(String id, JSONObject d) {
		Entity e = items.get(id);
		if (e == null) return;
		point++;
		if (d.optBoolean("deleted")) {
			remove(e);
			return;
		}
		if (d.has("name")) e.name = d.optString("name");
		if (d.has("notes")) e.notes = d.optString("notes");
		if (d.has("completed")) e.completed = d.optBoolean("completed");
		if (d.has("task_date")) e.date = d.optString("task_date").isEmpty() ? null : d.optString("task_date");
	}

	/** dest_parent is a task or a list ("" or the list: top level); no prior_sibling_id puts it first. */
	void move(JSONObject a) throws JSONException {
		Entity e = items.get(a.getString("id"));
		if (e == null) return;
		point++;
		items.get(e.parent).kids.remove(e.id);
		String list = a.optString("dest_list", e.list);
		String parent = a.optString("dest_parent");
		e.parent = parent.isEmpty() ? list : parent;
		List<String> kids = items.get(e.parent).kids;
		kids.add(kids.indexOf(a.optString("prior_sibling_id")) + 1, e.id);
		setList(e, list);
	}

	void setList(Entity e, String list) {
		e.list = list;
		for (String kid : e.kids) setList(items.get(kid), list);
	}

	void remove(Entity e) {
		items.get(e.parent).kids.remove(e.id);
		drop(e);
	}

	void drop(Entity e) {
		items.remove(e.id);
		for (String kid : e.kids) drop(items.get(kid));
	}

	/** Removes the completed tasks (with their subtasks) under e. */
	void clearCompleted(Entity e) {
		if (e == null) return;
		point++;
		for (String id : new ArrayList<String>(e.kids)) {
			Entity kid = items.get(id);
			if (kid.completed) remove(kid);
			else clearCompleted(kid);
		}
	}
}
