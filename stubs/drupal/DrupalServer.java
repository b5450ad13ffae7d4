package drupal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Drupal Services server the usage log posts to, on the JDK's HTTP server. It
 * does the three calls the app makes, all POST: {endpoint}user/login checks the user and password
 * and opens a session; services/session/token gives that session (its cookie) a CSRF token;
 * {endpoint}node, with both, stores the node and answers its new nid. Anything else is refused.
 * Run: java drupal.DrupalServer USER PASSWORD [PORT [ENDPOINT]] (port 8765, endpoint "rest/").
 */
public class DrupalServer
{
	private final HttpServer mServer;
	private final String mUser, mPassword, mEndpoint;
	private final SecureRandom mRandom = new SecureRandom();
	/** session cookie "name=id" to its CSRF token ("" until one is asked for) */
	private final Map<String, String> mSessions = new HashMap<String, String>();
	/** the stored nodes; a node's nid is its place here plus one */
	public final List<JsonObject> nodes = Collections.synchronizedList(new ArrayList<JsonObject>());

	public DrupalServer(int port, String user, String password, String endpoint) throws IOException {
		mUser = user;
		mPassword = password;
		mEndpoint = "/" + endpoint;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String session = sessionOf(exchange);
		if (!exchange.getRequestMethod().equals("POST")) {
			answer(exchange, 405, "Method not allowed");
		} else if (path.equals(mEndpoint + "user/login")) {
			JsonObject login = body(exchange);
			if (login == null || !login.has("username") || !login.has("password")
					|| !mUser.equals(login.get("username").getAsString()) || !mPassword.equals(login.get("password").getAsString())) {
				answer(exchange, 401, "Wrong username or password.");
				return;
			}
			String name = "SESS" + random(), id = random();
			mSessions.put(name + "=" + id, "");
			JsonObject answer = new JsonObject();
			answer.addProperty("sessid", id);
			answer.addProperty("session_name", name);
			JsonObject account = new JsonObject();
			account.addProperty("name", mUser);
			answer.add("user", account);
			answer(exchange, 200, answer.toString());
		} else if (path.equals("/services/session/token")) {
			if (session == null) {
				answer(exchange, 403, "Access denied: no session.");
				return;
			}
			String token = random();
			mSessions.put(session, token);
			answer(exchange, 200, token);
		} else if (path.equals(mEndpoint + "node")) {
			String token = exchange.getRequestHeaders().getFirst("X-CSRF-Token");
			JsonObject node = body(exchange);
			if (session == null || token == null || !token.equals(mSessions.get(session))) {
				answer(exchange, 401, "CSRF validation failed");
			} else if (node == null || !node.has("type")) {
				answer(exchange, 406, "Node type is required");
			} else {
				nodes.add(node);
				String nid = Integer.toString(nodes.size());
				JsonObject answer = new JsonObject();
				answer.addProperty("nid", nid);
				answer.addProperty("uri", "http://" + exchange.getRequestHeaders().getFirst("Host") + mEndpoint + "node/" + nid);
				answer(exchange, 200, answer.toString());
			}
		} else {
			answer(exchange, 404, "Could not find the controller.");
		}
	}

	/** The session named by one of the request's cookies, if it is open. */
	private String sessionOf(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		for (int i = 0; cookies != null && i < cookies.size(); i++)
			for (String cookie : cookies.get(i).split(";"))
				if (mSessions.containsKey(cookie.trim()))
					return cookie.trim();
		return null;
	}

	private static JsonObject body(HttpExchange exchange) {
		try {
			JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
			return body.isJsonObject() ? body.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String random() {
		return new java.math.BigInteger(64, mRandom).toString(16);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java drupal.DrupalServer USER PASSWORD [PORT [ENDPOINT]]");
			System.exit(2);
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
		new DrupalServer(port, args[0], args[1], args.length > 3 ? args[3] : "rest/").start();
		System.out.println("Drupal Services stand-in on http://127.0.0.1:" + port + "/");
	}
}
