package com.elbedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers (the map and Wikipedia download sites), on 127.0.0.1: serves
 * the files of a folder. Started in-process by the tests and the start example; the app is
 * pointed at it through MapProvider's download site settings. It also stands in for the score
 * hub of the index tools (com.elbedor.algolia, pointed at it with -Dhub.url): scores and
 * recommendations of places, as a test puts them in. And the app's hub, under /hub/ (StandInHub).
 */
public final class StandInServer {

	private final HttpServer server;
	private final File folder;
	private final StandInHub hub = new StandInHub();

	private StandInServer(HttpServer server, File folder) {
		this.server = server;
		this.folder = folder;
	}

	/** Serves the files of a folder on a free port of 127.0.0.1. */
	public static StandInServer start(File folder) throws IOException {
		return start(folder, 0);
	}

	/** Serves the files of a folder on this port of 127.0.0.1 until the process ends. */
	public static void main(String[] args) throws IOException {
		System.out.println("Serving " + args[0] + " at " + start(new File(args[0]), Integer.parseInt(args[1])).getUrl());
	}

	private static StandInServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		StandInServer standIn = new StandInServer(server, folder);
		server.createContext("/", standIn::serveFile);
		server.createContext("/getscore.php", standIn::scores);
		server.createContext("/getfeaturablerec.php", standIn::featurableRecommendations);
		server.createContext("/hub/", standIn.hub);
		server.start();
		return standIn;
	}

	/** The address of the folder's root, ending with a slash. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The app's hub, served under getUrl() + "hub/" (ElbedorBuildConfig.HUB_URL). */
	public StandInHub getHub() {
		return hub;
	}

	public void stop() {
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
		if (!found) {
			exchange.sendResponseHeaders(404, -1);
		} else if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}

	// The score hub of the index tools.

	private final Map<Long, Double> hubScores = new HashMap<>();
	private final Map<Long, JSONObject> hubUsers = new HashMap<>();
	private final Map<Long, JSONObject> hubPlaces = new LinkedHashMap<>();
	private final List<JSONObject> hubRecommendations = new ArrayList<>();

	/** The hub's score of a place, by its unique id; getscore.php answers null for the others. */
	public void putScore(long uniqueId, double score) {
		hubScores.put(uniqueId, score);
	}

	/**
	 * A user's recommendation of the place with this unique id at this position;
	 * getfeaturablerec.php answers it, its author and its place when the place lies in the box
	 * asked for.
	 */
	public void putRecommendation(JSONObject author, long uniqueId, double latitude, double longitude,
			JSONObject recommendation) throws JSONException {
		hubUsers.put(author.getLong("id"), author);
		if (!hubPlaces.containsKey(uniqueId)) {
			hubPlaces.put(uniqueId, new JSONObject().put("id", hubPlaces.size() + 1).put("uniqueId", uniqueId)
					.put("latitude", latitude).put("longitude", longitude));
		}
		hubRecommendations.add(recommendation.put("authorId", author.getLong("id"))
				.put("mapobjId", hubPlaces.get(uniqueId).getLong("id")));
	}

	private void scores(HttpExchange exchange) throws IOException {
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONArray scores = new JSONArray();
		for (String id : URLDecoder.decode(form.substring(form.indexOf('=') + 1), StandardCharsets.UTF_8).split(",")) {
			Double score = hubScores.get(Long.parseLong(id));
			scores.put(new JSONArray().put(Long.parseLong(id)).put(score == null ? JSONObject.NULL : score));
		}
		sendJson(exchange, "{\"return\":" + scores + "}");
	}

	private void featurableRecommendations(HttpExchange exchange) throws IOException {
		try {
			JSONObject box = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Map<Long, JSONObject> users = new LinkedHashMap<>();
			JSONArray places = new JSONArray();
			JSONArray recommendations = new JSONArray();
			for (JSONObject place : hubPlaces.values()) {
				double latitude = place.getDouble("latitude");
				double longitude = place.getDouble("longitude");
				if (latitude > box.getDouble("northWestLat") || latitude < box.getDouble("southEastLat")
						|| longitude < box.getDouble("northWestLon") || longitude > box.getDouble("southEastLon")) {
					continue;
				}
				places.put(place);
				for (JSONObject recommendation : hubRecommendations) {
					if (recommendation.getLong("mapobjId") == place.getLong("id")) {
						recommendations.put(recommendation);
						users.put(recommendation.getLong("authorId"), hubUsers.get(recommendation.getLong("authorId")));
					}
				}
			}
			sendJson(exchange, new JSONObject().put("return", new JSONObject().put("users", new JSONArray(users.values()))
					.put("mapobjs", places).put("recommendations", recommendations)).toString());
		} catch (JSONException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		}
	}

	private static void sendJson(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
