/*
 * Stand-in for the Fitbit Web API (the real one can't be had here): a small HTTP server that answers
 * the data URLs a survey names (getfitbitdata(id, url) with url pointing here). Content folder:
 *   fitbit/tokens.txt                  access tokens it accepts, one per line
 *   fitbit/rate-limit.txt              optional: requests allowed per token per hour (after that: 429)
 *   fitbit/<request path>              the JSON answered for that path, e.g. fitbit/1/user/-/activities/date/today.json
 * Without "Authorization: Bearer <known token>" it answers 401 {"errors":[{"errorType":"invalid_token",...}]};
 * an unknown path gets 404 {"errors":[{"errorType":"not_found",...}]}. Every request is logged in requests().
 */
package com.drabevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FitbitStandIn {

	private final Path dir;
	private final HttpServer http;
	private final List<String> requests = new ArrayList<>();
	private final Map<String, List<Long>> calls = new HashMap<>();

	public FitbitStandIn(String host, File content) throws IOException {
		dir = content.toPath().toAbsolutePath().normalize().resolve("fitbit");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 0), 0);
		http.createContext("/", this::answer);
		http.start();
	}

	/** e.g. http://127.0.0.2:4711 */
	public String baseUrl() {
		return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** "METHOD path token" per request, oldest first. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	private void answer(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
		synchronized (requests) {
			requests.add(ex.getRequestMethod() + " " + path + " " + token);
		}
		int status;
		String body;
		Path f = dir.resolve(path.substring(1)).normalize();
		if (!lines("tokens.txt").contains(token)) {
			status = 401;
			body = error("invalid_token", "Access token invalid: " + token);
		} else if (overLimit(token)) {
			status = 429;
			body = error("system", "Too many requests");
		} else if (!f.startsWith(dir) || !Files.isRegularFile(f)) {
			status = 404;
			body = error("not_found", "No resource at " + path);
		} else {
			status = 200;
			body = Files.readString(f);
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private boolean overLimit(String token) throws IOException {
		List<String> limit = lines("rate-limit.txt");
		long now = System.currentTimeMillis();
		synchronized (calls) {
			List<Long> c = calls.computeIfAbsent(token, k -> new ArrayList<>());
			c.removeIf(t -> t < now - 3_600_000L);
			if (!limit.isEmpty() && c.size() >= Integer.parseInt(limit.get(0))) return true;
			c.add(now);
			return false;
		}
	}

	private List<String> lines(String name) throws IOException {
		Path f = dir.resolve(name);
		List<String> r = new ArrayList<>();
		if (Files.isRegularFile(f)) {
			for (String l : Files.readAllLines(f)) {
				if (!l.isBlank()) r.add(l.trim());
			}
		}
		return r;
	}

	private static String error(String type, String message) {
		return "{\"errors\":[{\"errorType\":\"" + type + "\",\"message\":\"" + message.replace("\"", "'") + "\"}],\"success\":false}";
	}
}
