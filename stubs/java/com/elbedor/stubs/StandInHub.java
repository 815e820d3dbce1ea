package com.elbedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's hub (accounts, two-way sync, Discover messages, place data, images and
 * the event upload), served by StandInServer under /hub/ and kept in memory. Without a token the
 * hub hands out a new anonymous user's; signing up makes the caller's user an account, logging in
 * hands the caller's anonymous data on to the account. The places, tags, messages and images it
 * knows are those a test puts in; a password reset link is "mailed" by keeping its token.
 */
public final class StandInHub implements HttpHandler {

	/** Kinds of synced rows whose identity is a field of their own; the others get hub ids. */
	private static final Map<String, List<String>> KEYS = Map.of("userplaces", List.of("uniqueId", "placeHubId"),
			"usertags", List.of("tagId"), "usermessages", List.of("id"), "userproperties", List.of("key"));
	private static final int PAGE_SIZE = 10;

	private long clock;
	private long nextId = 1;
	private final Map<Long, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, Long> accessTokens = new HashMap<>();
	private final Map<String, Long> refreshTokens = new HashMap<>();
	private final Map<String, Long> resetTokens = new HashMap<>();
	private final Map<Long, Map<String, List<JSONObject>>> data = new HashMap<>();
	private final List<JSONObject> tags = new ArrayList<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final Map<Long, JSONObject> pois = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final List<JSONObject> events = new ArrayList<>();

	/** A Discover tag ({id, type, name_en…, imageId, mapId}; a destination may have lat and lng). */
	public synchronized void putTag(JSONObject tag) throws JSONException {
		tags.add(tag.put("serverTime", ++clock));
	}

	/** A Discover message ({id, type, title, …, uniqueIds, tagIds}, lang optional), in delivery order. */
	public synchronized void putMessage(JSONObject message) {
		messages.add(message);
	}

	/** A place's data as poi/data answers it ({uniqueId, name, lat, lng, …}). */
	public synchronized void putPoi(JSONObject poi) throws JSONException {
		pois.put(poi.getLong("uniqueId"), poi);
	}

	/** An image at a path of the hub, e.g. "poi/12/cover/thumb", "images/3/large" or "poi/12/images/1" (one of the place's). */
	public synchronized void putImage(String path, byte[] image) {
		images.put(path, image);
	}

	/** The event uploads received, decrypted. */
	public synchronized List<JSONObject> getEvents() {
		return new ArrayList<>(events);
	}

	/** The token of the last password reset link "mailed" to this address, or null. */
	public synchronized String getResetToken(String email) throws JSONException {
		String token = null;
		for (Map.Entry<String, Long> reset : resetTokens.entrySet()) {
			if (email.equals(users.get(reset.getValue()).optString("email"))) {
				token = reset.getKey();
			}
		}
		return token;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring("/hub/".length());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (path.equals("oauth/token")) {
				token(exchange);
			} else if (path.startsWith("poi/") && (path.contains("/cover/") || path.contains("/images/")) || path.startsWith("images/")) {
				image(exchange, path);
			} else {
				Long user = accessTokens.get(bearer(exchange));
				if (user == null) {
					send(exchange, 401, null);
				} else {
					JSONObject request = body.isEmpty() || path.equals("upload/bin") ? new JSONObject() : new JSONObject(body);
					route(exchange, path, user, request, body, query);
				}
			}
		} catch (JSONException | RuntimeException e) {
			send(exchange, 400, null);
		}
	}

	private void route(HttpExchange exchange, String path, long user, JSONObject request, String body, Map<String, String> query)
			throws IOException, JSONException {
		JSONObject me = users.get(user);
		switch (path) {
			case "auth/signup":
				signup(exchange, me, request);
				break;
			case "auth/login":
				login(exchange, me, request.getJSONObject("credentials"));
				break;
			case "user/password/change":
				if (!request.getString("oldPassword").equals(me.optString("password"))) {
					send(exchange, 409, null);
					return;
				}
				me.put("password", request.getString("newPassword"));
				send(exchange, 200, new JSONObject());
				break;
			case "user/password/forgot":
				for (JSONObject account : users.values()) {
					if (request.getString("email").equals(account.optString("email"))) {
						resetTokens.put(UUID.randomUUID().toString(), account.getLong("id"));
					}
				}
				send(exchange, 200, new JSONObject());
				break;
			case "user/password/reset":
				Long reset = resetTokens.remove(request.getString("resetToken"));
				if (reset == null) {
					send(exchange, 401, null);
					return;
				}
				users.get(reset).put("password", request.getString("newPassword"));
				send(exchange, 200, tokens(reset));
				break;
			case "user/verification/resend":
				send(exchange, me.optString("status").equals("REGISTERED_AUTHENTICATION_PENDING") ? 200 : 409, new JSONObject());
				break;
			case "user/profile":
				send(exchange, 200, new JSONObject().put("userId", user).put("user", new JSONObject().put("name", me.opt("name"))
						.put("email", me.opt("email")).put("authenticationStatus", me.getString("status"))
						.put("emailUser", me.has("password")).put("facebookUser", me.has("facebookToken"))));
				break;
			case "user/messages/first":
				for (int i = 0; i < Math.min(3, messages.size()); i++) {
					deliver(user, messages.get(i), "FIRST_MESSAGES");
				}
				send(exchange, 200, new JSONObject());
				break;
			case "user/iamonlocation":
				iAmOnLocation(user, request);
				send(exchange, 200, new JSONObject());
				break;
			case "messages":
				messages(exchange, query);
				break;
			case "poi/data":
				JSONArray found = new JSONArray();
				JSONArray uniqueIds = request.getJSONArray("uniqueIds");
				for (int i = 0; i < uniqueIds.length(); i++) {
					if (pois.containsKey(uniqueIds.getLong(i))) {
						found.put(pois.get(uniqueIds.getLong(i)));
					}
				}
				send(exchange, 200, new JSONObject().put("pois", found));
				break;
			case "booking/images":
				send(exchange, 200, new JSONObject().put("hotels", new JSONArray().put(new JSONObject().put("uniqueId", query.get("id"))
						.put("images", placeImages(exchange, query.get("id"))))));
				break;
			case "upload/bin":
				events.add(new JSONObject(decrypt(body)).put("userId", user));
				send(exchange, 200, new JSONObject());
				break;
			default:
				if (path.matches("poi/\\d+/images")) {
					send(exchange, 200, new JSONObject().put("images", placeImages(exchange, path.split("/")[1])));
				} else if (!path.startsWith("sync/")) {
					send(exchange, 404, null);
				} else if ("GET".equals(exchange.getRequestMethod())) {
					send(exchange, 200, changes(user, path.substring(5), Long.parseLong(query.getOrDefault("since", "0"))));
				} else {
					send(exchange, 200, store(me, path.substring(5), request.getJSONArray("items")));
				}
		}
	}

	// Accounts and tokens.

	private void token(HttpExchange exchange) throws IOException, JSONException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null) {
			long id = nextId++;
			users.put(id, new JSONObject().put("id", id).put("status", "ANONYMOUS"));
			send(exchange, 200, tokens(id));
			return;
		}
		String token = header.replaceFirst("^Refresh ", "");
		Long user = refreshTokens.containsKey(token) ? refreshTokens.get(token) : accessTokens.get(token);
		send(exchange, user == null ? 401 : 200, user == null ? null : tokens(user));
	}

	/** New tokens of the user; the user's earlier access tokens stop working. */
	private JSONObject tokens(long user) throws JSONException {
		accessTokens.values().removeIf(id -> id == user);
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, user);
		refreshTokens.put(refresh, user);
		return new JSONObject().put("accessToken", access).put("refreshToken", refresh).put("userId", user);
	}

	private void signup(HttpExchange exchange, JSONObject me, JSONObject request) throws IOException, JSONException {
		JSONObject credentials = request.getJSONObject("credentials");
		if (account(credentials, false) != null) {
			send(exchange, 409, null);
			return;
		}
		JSONObject user = me;
		if (!me.getString("status").equals("ANONYMOUS")) {
			long id = nextId++;
			user = new JSONObject().put("id", id);
			users.put(id, user);
		}
		if (credentials.has("facebookToken")) {
			user.put("facebookToken", credentials.getString("facebookToken")).put("status", "REGISTERED_AUTHENTICATED");
		} else {
			user.put("email", credentials.getString("email")).put("password", credentials.getString("password"))
					.put("status", "REGISTERED_AUTHENTICATION_PENDING");
		}
		user.put("name", request.opt("username"));
		send(exchange, 200, tokens(user.getLong("id")));
	}

	private void login(HttpExchange exchange, JSONObject me, JSONObject credentials) throws IOException, JSONException {
		JSONObject account = account(credentials, true);
		if (account == null) {
			send(exchange, 401, null);
			return;
		}
		long id = account.getLong("id");
		if (me.getString("status").equals("ANONYMOUS") && me.getLong("id") != id) {
			for (Map.Entry<String, List<JSONObject>> kind : data.getOrDefault(me.getLong("id"), Map.of()).entrySet()) {
				store(account, kind.getKey(), new JSONArray(kind.getValue()));
			}
			data.remove(me.getLong("id"));
		}
		send(exchange, 200, tokens(id));
	}

	/** The account of the e-mail address (with the password, if checkPassword) or of the Facebook token. */
	private JSONObject account(JSONObject credentials, boolean checkPassword) throws JSONException {
		for (JSONObject user : users.values()) {
			boolean match = credentials.has("facebookToken") ? credentials.getString("facebookToken").equals(user.optString("facebookToken"))
					: credentials.getString("email").equalsIgnoreCase(user.optString("email"))
							&& (!checkPassword || credentials.getString("password").equals(user.optString("password")));
			if (match) {
				return user;
			}
		}
		return null;
	}

	// Sync: rows of a kind, per user, stamped with the hub's time of their last change.

	private List<JSONObject> rows(long user, String kind) {
		return data.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(kind, k -> new ArrayList<>());
	}

	/** Takes the rows the user sent; answers them as stored, with their hub ids. */
	private JSONObject store(JSONObject user, String kind, JSONArray items) throws JSONException {
		JSONArray stored = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			if (kind.equals("profile")) {
				user.put("name", item.opt("name"));
				if (!item.isNull("email")) {
					user.put("email", item.getString("email"));
				}
			} else if (kind.equals("timezone")) {
				user.put("timezone", item.getString("timezone"));
			} else {
				item = upsert(user.getLong("id"), kind, item);
			}
			stored.put(item);
		}
		return new JSONObject().put("serverTime", clock).put("items", stored);
	}

	private JSONObject upsert(long user, String kind, JSONObject item) throws JSONException {
		boolean keyed = KEYS.containsKey(kind);
		JSONObject row = null;
		if (keyed || !item.isNull("hubId")) {
			for (JSONObject candidate : rows(user, kind)) {
				boolean same = true;
				for (String key : KEYS.getOrDefault(kind, List.of("hubId"))) {
					same &= String.valueOf(item.opt(key)).equals(String.valueOf(candidate.opt(key)));
				}
				if (same) {
					row = candidate;
				}
			}
		}
		if (row == null) {
			row = new JSONObject();
			rows(user, kind).add(row);
			if (!keyed && item.isNull("hubId")) {
				row.put("hubId", nextId++);
			}
		}
		for (java.util.Iterator<String> keys = item.keys(); keys.hasNext();) {
			String key = keys.next();
			if (!key.equals("serverTime") && !(key.equals("hubId") && item.isNull(key))) {
				row.put(key, item.get(key));
			}
		}
		return row.put("serverTime", ++clock);
	}

	private JSONObject changes(long user, String kind, long since) throws JSONException {
		JSONArray changed = new JSONArray();
		for (JSONObject row : kind.equals("tags") ? tags : rows(user, kind)) {
			if (row.getLong("serverTime") > since) {
				changed.put(row);
			}
		}
		return new JSONObject().put("serverTime", clock).put("items", changed);
	}

	// Discover messages.

	private void deliver(long user, JSONObject message, String trigger) throws JSONException {
		for (JSONObject delivered : rows(user, "usermessages")) {
			if (delivered.getLong("id") == message.getLong("id")) {
				return;
			}
		}
		upsert(user, "usermessages", new JSONObject().put("id", message.getLong("id")).put("deliveryTrigger", trigger)
				.put("seenOn", JSONObject.NULL).put("liked", 0).put("deleted", 0).put("message", message));
	}

	/** Delivers the messages of the destination tag given, or of the nearest one within 50 km of the position. */
	private void iAmOnLocation(long user, JSONObject request) throws JSONException {
		JSONObject destination = null;
		double nearest = 50;
		for (JSONObject tag : tags) {
			if (!request.isNull("tagId")) {
				if (tag.getLong("id") == request.getLong("tagId")) {
					destination = tag;
				}
			} else if (tag.has("lat")) {
				double km = Math.hypot(tag.getDouble("lat") - request.getDouble("lat"),
						(tag.getDouble("lng") - request.getDouble("lon")) * Math.cos(Math.toRadians(request.getDouble("lat")))) * 111.2;
				if (km < nearest) {
					nearest = km;
					destination = tag;
				}
			}
		}
		for (JSONObject message : destination == null ? List.<JSONObject>of() : messagesOf(destination.getLong("id"), null)) {
			deliver(user, message, "I_AM_ON_LOCATION");
		}
	}

	private List<JSONObject> messagesOf(long tagId, List<String> langs) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject message : messages) {
			JSONArray tagIds = message.getJSONArray("tagIds");
			for (int i = 0; i < tagIds.length(); i++) {
				if (tagIds.getLong(i) == tagId && (langs == null || !message.has("lang") || langs.contains(message.getString("lang")))) {
					found.add(message);
					break;
				}
			}
		}
		return found;
	}

	private void messages(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
		List<JSONObject> found = messagesOf(Long.parseLong(query.get("tagId")), Arrays.asList(query.get("lang").split(",")));
		int page = Integer.parseInt(query.getOrDefault("page", "0"));
		int end = Math.min(found.size(), (page + 1) * PAGE_SIZE);
		String next = end < found.size() ? "tagId=" + query.get("tagId") + "&lang=" + query.get("lang") + "&page=" + (page + 1) : null;
		send(exchange, 200, new JSONObject().put("messages", new JSONArray(found.subList(Math.min(end, page * PAGE_SIZE), end)))
				.put("nextPageGetParams", next == null ? JSONObject.NULL : next));
	}

	// Images and the event upload.

	/** The images put in under poi/<uniqueId>/images/, in the order of their paths, at this hub's address. */
	private JSONArray placeImages(HttpExchange exchange, String uniqueId) throws JSONException {
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/hub/";
		JSONArray found = new JSONArray();
		for (String path : new TreeSet<>(images.keySet())) {
			if (path.startsWith("poi/" + uniqueId + "/images/")) {
				found.put(new JSONObject().put("urlPreview", url + path).put("urlLarge", url + path).put("urlOriginal", url + path));
			}
		}
		return found;
	}

	private void image(HttpExchange exchange, String path) throws IOException {
		byte[] image = images.get(path);
		if (image == null) {
			send(exchange, 404, null);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, image.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(image);
		}
		exchange.close();
	}

	/** The upload's body: Base64 of a random IV and the AES-128-CBC cipher text, keyed as the app's CryptorHelper keys it. */
	private static String decrypt(String body) {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(body);
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest("elbedor-hub-events".getBytes(StandardCharsets.UTF_8)), 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(bytes, 0, 16));
			return new String(cipher.doFinal(bytes, 16, bytes.length - 16), StandardCharsets.UTF_8);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? java.net.URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
		byte[] body = (json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
