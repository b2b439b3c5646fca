/*
 * Push registrations the stand-in content server keeps: the FCM token and the notification UUID a
 * client sends in the binary packet "remotenotification-fcmtoken" (UTF token, UTF uuid). Appended to
 * <data>/fcm-tokens.txt and kept in memory, so that a push can be addressed to that client (its
 * payload carries the UUID as "notification-uuid"). There is no Firebase here: tests hand a push to
 * the app's messaging service themselves.
 */
package com.drabevan.stub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class PushTokens {

	static final String BINARY_TYPE = "remotenotification-fcmtoken";

	private final Path file;
	private final List<String[]> registrations = new ArrayList<>();

	PushTokens(Path data) {
		file = data.resolve("fcm-tokens.txt");
	}

	/** Keeps the token of a decoded BINARY record when it is a registration. */
	void keep(Map<String, Object> m) throws IOException {
		if (!BINARY_TYPE.equals(m.get("binaryType"))) return;
		byte[] data = m.containsKey("base64") ? Base64.getDecoder().decode((String) m.get("base64"))
				: ((String) m.get("text")).getBytes(StandardCharsets.UTF_8);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String[] r = { in.readUTF(), in.readUTF() };
		synchronized (registrations) {
			registrations.add(r);
		}
		Files.writeString(file, r[0] + " " + r[1] + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** The newest registration as {token, notification uuid}, or null when none came. */
	public String[] latest() {
		synchronized (registrations) {
			return registrations.isEmpty() ? null : registrations.get(registrations.size() - 1);
		}
	}
}
