package com.drabevan.stub;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Compass survey answers as the client uploads them: binary packets "compassAnswerPart" (UTF uploadId,
 * UTF answerId, i64 total, i64 offset, i64 length, bytes). Each segment is acknowledged with a binary
 * "compassAnswerPartReceipt" (JSON upload_id, answer_id, offset, segment_size, response OK, progress);
 * once every byte of an answer is in, the reassembled stream (one complete answer packet, normally a
 * 0x25 form answer) is decoded and recorded like any packet the client sent, with "compassAnswerId".
 */
final class CompassAnswerParts {

	interface Sender {
		void send(byte[] packet) throws IOException;
	}

	private final Re4ctorStubServer server;
	private final Map<String, byte[]> buffers = new HashMap<>();
	private final Map<String, Long> received = new HashMap<>();

	CompassAnswerParts(Re4ctorStubServer server) {
		this.server = server;
	}

	/** A decoded BINARY record from the client; anything but a compassAnswerPart is left alone. */
	void arrived(Map<String, Object> m, Sender out) throws IOException {
		if (!"compassAnswerPart".equals(m.get("binaryType"))) return;
		byte[] data = m.containsKey("text") ? ((String) m.get("text")).getBytes(StandardCharsets.UTF_8)
				: Base64.getDecoder().decode((String) m.get("base64"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		String uploadId = in.readUTF(), answerId = in.readUTF();
		long total = in.readLong(), offset = in.readLong(), len = in.readLong();
		String key = uploadId + "/" + answerId;
		byte[] buf;
		long have;
		synchronized (this) {
			buf = buffers.computeIfAbsent(key, k -> new byte[(int) total]);
			in.readFully(buf, (int) offset, (int) len);
			have = received.merge(key, len, Long::sum);
		}
		String receipt = "{\"upload_id\":\"" + uploadId + "\",\"answer_id\":\"" + answerId + "\",\"offset\":" + offset
				+ ",\"segment_size\":" + len + ",\"response\":\"OK\",\"progress\":" + (100 * have / Math.max(1, total)) + "}";
		byte[] json = receipt.getBytes(StandardCharsets.UTF_8);
		out.send(Wire.packet(Wire.BINARY, o -> {
			o.writeUTF("compassAnswerPartReceipt");
			o.writeInt(json.length);
			o.write(json);
		}));
		if (have >= total) {
			Object[] p = Wire.read(new DataInputStream(new ByteArrayInputStream(buf)));
			Map<String, Object> answer = Wire.decode((Integer) p[0], (byte[]) p[1], server::saveBlob);
			answer.put("compassAnswerId", answerId);
			answer.put("connection", m.get("connection"));
			server.record(answer);
		}
	}
}
