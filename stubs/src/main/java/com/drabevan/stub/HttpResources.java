package com.drabevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP resource URL on the entrance server (the client's __httpresreq, section property
 * http-resreq-url = &lt;entrance host&gt;/res): GET /res/&lt;id&gt; answers content/resources/&lt;id&gt; with
 * Last-Modified, or 304 when If-Modified-Since is not older than the file (second precision).
 */
final class HttpResources implements HttpHandler {

	private final Re4ctorStubServer server;

	HttpResources(Re4ctorStubServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String id = ex.getRequestURI().getPath().substring("/res/".length());
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("name", "HTTP_RESOURCE_REQUEST");
		r.put("id", id);
		r.put("ifModifiedSince", since);
		r.put("clientProperties", ex.getRequestHeaders().getFirst("Reactor-Client-Properties"));
		server.record(r);
		Path f = server.resourceFile(id);
		if (f == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		long modified = Files.getLastModifiedTime(f).toMillis() / 1000 * 1000;
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
		if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		byte[] body = Files.readAllBytes(f);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}
}
