package com.drabevan.lc.framework;

import static org.junit.Assert.assertNotNull;

import com.drabevan.lc.AppHarness;

import java.util.Map;
import java.util.function.Predicate;

/** Shared steps of the framework job tests: start against a content folder, wait for screens and packets. */
final class Framework {

	private Framework() {
	}

	/** Starts the stand-in with src/test/resources/framework/&lt;content&gt; and the app, and waits for its first screen. */
	static AppHarness start(String content, String firstScreenText) throws Exception {
		AppHarness app = new AppHarness("src/test/resources/framework/" + content);
		app.start();
		app.show(firstScreenText);
		return app;
	}

	/** A writable copy of src/test/resources/framework/&lt;content&gt;, for tests that change their content. */
	static java.nio.file.Path copy(String content) throws java.io.IOException {
		java.nio.file.Path to = java.nio.file.Files.createTempDirectory(content);
		java.nio.file.Path from = java.nio.file.Paths.get("src/test/resources/framework", content);
		try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(from)) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator) {
				java.nio.file.Path t = to.resolve(from.relativize(p).toString());
				if (java.nio.file.Files.isDirectory(p)) java.nio.file.Files.createDirectories(t);
				else java.nio.file.Files.copy(p, t, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		return to;
	}

	/** Waits for the text to show, then taps it. */
	static void tap(AppHarness app, String text) {
		app.show(text);
		app.tap(text);
	}

	/** The first packet the stand-in received that matches, waiting (and running the app) up to 20 s. */
	static Map<String, Object> received(AppHarness app, Predicate<Map<String, Object>> match) {
		Map<String, Object>[] found = new Map[1];
		AppHarness.waitFor(() -> {
			for (Map<String, Object> m : app.server.received()) {
				if (match.test(m)) {
					found[0] = m;
					return true;
				}
			}
			return false;
		}, 20000);
		assertNotNull("not received; got " + app.server.received(), found[0]);
		return found[0];
	}

	static Predicate<Map<String, Object>> named(String name, String key, Object value) {
		return m -> name.equals(m.get("name")) && (key == null || value.equals(m.get(key)));
	}

	static long count(AppHarness app, Predicate<Map<String, Object>> match) {
		return app.server.received().stream().filter(match).count();
	}
}
