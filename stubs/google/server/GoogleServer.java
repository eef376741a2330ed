/*
 * Stand-in of Google's server, for the tests and the start: Google's sign-in (OAuth 2.0 token and
 * revoke, holding one account given when it starts) and Google Drive's REST API v3 as a working
 * in-memory drive, on one loopback port. It answers only the requests that GoogleServiceOperation
 * sends; it is not Google's code.
 */
package google.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleServer implements HttpHandler {

	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
	private static final Pattern IN_PARENTS = Pattern.compile(QUOTED + " in parents and trashed = false");
	private static final Pattern NAME_CONTAINS = Pattern.compile("name contains " + QUOTED + " and trashed = false");

	private static class Item {
		String id, name, mimeType, parent, modifiedTime;
		byte[] content = new byte[0];
	}

	private final String account;
	private final String password;
	private final Map<String, Item> items = new LinkedHashMap<>();
	private final Set<String> tokens = new HashSet<>();
	private final HttpServer server;
	private int lastId;

	public GoogleServer(String account, String password) throws IOException {
		this.account = account;
		this.password = password;
		Item root = new Item();
		root.id = "root";
		root.name = "My Drive";
		root.mimeType = FOLDER;
		root.modifiedTime = now();
		items.put(root.id, root);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The value for the system property google.server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (method == null)
				method = exchange.getRequestMethod();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String auth = exchange.getRequestHeaders().getFirst("Authorization");

			if (path.equals("/token")) {
				Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
				if ("password".equals(f.get("grant_type")) && account.equals(f.get("username"))
						&& password.equals(f.get("password"))) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					// Tokens here never expire: they stay valid until revoked or until the server
					// stops, even though the answer says expires_in 3599. Google's access tokens
					// do expire, so a token kept too long fails there.
					send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
							.put("expires_in", 3599));
				} else {
					send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
				}
			} else if (path.equals("/revoke")) {
				boolean live = tokens.remove(form(new String(body, StandardCharsets.UTF_8)).get("token"));
				send(exchange, live ? 200 : 400, new JSONObject().put("error", live ? null : "invalid_token"));
			} else if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
				send(exchange, 401, new JSONObject().put("error", "unauthorized"));
			} else if (path.equals("/drive/v3/files") && method.equals("GET")) {
				list(exchange, query.get("q"));
			} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
				create(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)), new byte[0]);
			} else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				String[] parts = new String(body, StandardCharsets.ISO_8859_1)
						.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)));
				create(exchange, new JSONObject(new String(partBody(parts[1]), StandardCharsets.UTF_8)),
						partBody(parts[2]));
			} else if (path.startsWith("/drive/v3/files/")) {
				Item item = items.get(path.substring("/drive/v3/files/".length()));
				if (item == null) {
					send(exchange, 404, new JSONObject().put("error", "notFound"));
				} else if (method.equals("GET") && "media".equals(query.get("alt"))) {
					send(exchange, 200, item.content);
				} else if (method.equals("GET")) {
					send(exchange, 200, json(item));
				} else if (method.equals("PATCH")) {
					item.name = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name");
					item.modifiedTime = now();
					send(exchange, 200, json(item));
				} else if (method.equals("DELETE")) {
					delete(item.id);
					send(exchange, 204, new byte[0]);
				} else {
					send(exchange, 405, new JSONObject().put("error", "methodNotAllowed"));
				}
			} else {
				send(exchange, 404, new JSONObject().put("error", "notFound"));
			}
		} catch (Exception e) {
			send(exchange, 400, ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
		}
	}

	private void list(HttpExchange exchange, String q) throws Exception {
		Matcher inParents = IN_PARENTS.matcher(q == null ? "" : q);
		Matcher nameContains = NAME_CONTAINS.matcher(q == null ? "" : q);
		JSONArray files = new JSONArray();
		if (inParents.matches()) {
			String parent = unescape(inParents.group(1));
			if (!items.containsKey(parent)) {
				send(exchange, 404, new JSONObject().put("error", "notFound"));
				return;
			}
			for (Item item : items.values())
				if (parent.equals(item.parent))
					files.put(json(item));
		} else if (nameContains.matches()) {
			String text = unescape(nameContains.group(1));
			for (Item item : items.values())
				if (item.parent != null && item.name.contains(text))
					files.put(json(item));
		} else {
			send(exchange, 400, new JSONObject().put("error", "invalidQuery"));
			return;
		}
		// Every match is sent as one page with no nextPageToken, so the client's page loop always
		// ends after one request here. Google Drive splits long results into pages and sends
		// nextPageToken while more remain.
		send(exchange, 200, new JSONObject().put("files", files));
	}

	private void create(HttpExchange exchange, JSONObject metadata, byte[] content) throws Exception {
		JSONArray parents = metadata.optJSONArray("parents");
		Item parent = items.get(parents == null ? "root" : parents.getString(0));
		if (parent == null || !FOLDER.equals(parent.mimeType)) {
			send(exchange, 404, new JSONObject().put("error", "notFound"));
			return;
		}
		Item item = new Item();
		item.id = "id" + (++lastId);
		item.name = metadata.getString("name");
		item.mimeType = metadata.optString("mimeType", "application/octet-stream");
		item.parent = parent.id;
		item.content = content;
		item.modifiedTime = now();
		items.put(item.id, item);
		send(exchange, 200, json(item));
	}

	private void delete(String id) {
		items.remove(id);
		List<String> children = new ArrayList<>();
		for (Item item : items.values())
			if (id.equals(item.parent))
				children.add(item.id);
		for (String child : children)
			delete(child);
	}

	private static JSONObject json(Item item) throws Exception {
		JSONObject json = new JSONObject().put("id", item.id).put("name", item.name)
				.put("mimeType", item.mimeType).put("modifiedTime", item.modifiedTime);
		return FOLDER.equals(item.mimeType) ? json : json.put("size", String.valueOf(item.content.length));
	}

	/** The content of one part of a multipart body: after its headers, before its closing CRLF. */
	private static byte[] partBody(String part) {
		return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null && !text.isEmpty())
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static String unescape(String quoted) {
		return quoted.replaceAll("\\\\(.)", "$1");
	}

	private static String now() {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
