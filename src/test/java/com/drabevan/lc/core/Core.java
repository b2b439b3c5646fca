package com.drabevan.lc.core;

import com.drabevan.stub.Re4ctorStubServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Helpers for the core job tests: the app's properties file, the stand-in's records, raw packets. */
final class Core {

	private Core() {
	}

	/** The app's persistent properties as StorageManager writes them (int count, then UTF name/value pairs). */
	static Map<String, String> properties() throws IOException {
		Map<String, String> p = new HashMap<>();
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Re4ctorProperties");
		if (!f.exists()) {
			return p;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			for (int n = in.readInt(); n > 0; n--) {
				p.put(in.readUTF(), in.readUTF());
			}
		}
		return p;
	}

	/** The stand-in's records of this name, oldest first. */
	static List<Map<String, Object>> records(Re4ctorStubServer server, String name) {
		return server.received().stream().filter(m -> name.equals(m.get("name"))).collect(Collectors.toList());
	}

	/** True once the stand-in has a record of this name from gateway connection number `connection`. */
	static boolean has(Re4ctorStubServer server, String name, int connection) {
		return records(server, name).stream().anyMatch(m -> Integer.valueOf(connection).equals(m.get("connection")));
	}

	/** A framed packet: u16 type, i32 length, payload. */
	static byte[] packet(int type, int length, byte[] payload) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeShort(type);
		out.writeInt(length);
		out.write(payload);
		return b.toByteArray();
	}
}
