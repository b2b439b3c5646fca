package com.drabevan.stub;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Re4ctor wire format (big-endian DataOutputStream): every packet is "u16 type, i32 payloadLength,
 * payload". Builds server packets and decodes client packets into maps (see shared notes protocol.md).
 */
final class Wire {

	static final byte[] IDENTIFICATION = { (byte) 0xfe, (byte) 0xa3, 0x5e, 0x1b, (byte) 0xbc, 0x4e,
			(byte) 0xa3, 0x55, 0x1b, (byte) 0xb2 };

	static final int NULL = 0x00, CONTENT_OBJECT = 0x01, CLIENT_INFO = 0x03, SECTION = 0x05, SECTION_MAIN = 0x06,
			SECTION_REQUEST = 0x0e, EVENT = 0x11, SECTION_CLOSE = 0x13, TICKET = 0x17, RESOURCE = 0x1b,
			RESOURCE_REQUEST = 0x1c, PING = 0x1d, FORM_ANSWER = 0x25, PROPERTY = 0x2e, TIME = 0x2f,
			ENCRYPTED = 0x33, BINARY = 0x3d, ZSTD = 0x3e;

	private static final Map<Integer, String> NAMES = new LinkedHashMap<>();
	static {
		String[] n = { "0:NULL", "3:CLIENT_INFO", "5:SECTION", "6:SECTION_MAIN", "9:TEXT_ANSWER", "10:CHOICE_ANSWER",
				"11:NUMERIC_ANSWER", "14:SECTION_REQUEST", "17:EVENT", "19:SECTION_CLOSE", "23:TICKET", "27:RESOURCE",
				"28:RESOURCE_REQUEST", "29:PING", "31:IMAGE_ANSWER", "35:VIDEO_ANSWER", "36:AUDIO_ANSWER",
				"37:FORM_ANSWER", "38:DATE_ANSWER", "45:MULTI_CHOICE_ANSWER", "46:PROPERTY", "47:TIME",
				"51:ENCRYPTED", "53:LOCATION", "61:BINARY", "62:ZSTD" };
		for (String s : n) {
			NAMES.put(Integer.parseInt(s.substring(0, s.indexOf(':'))), s.substring(s.indexOf(':') + 1));
		}
	}

	static String name(int type) {
		return NAMES.getOrDefault(type, String.format("TYPE_0x%02x", type));
	}

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/** EventPacket (0x11): section ("" = current), target (the object id run), delay, atWhen -1, event target ("" = none). */
	static byte[] event(String section, String target, int delayMs, String uiTarget) {
		return packet(EVENT, o -> {
			o.writeUTF(section);
			o.writeUTF(target);
			o.writeInt(delayMs);
			o.writeLong(-1);
			o.writeUTF(uiTarget);
		});
	}

	/** One complete packet: header with the real payload length, then the payload. */
	static byte[] packet(int type, Body body) {
		try {
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			body.write(new DataOutputStream(payload));
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(all);
			out.writeShort(type);
			out.writeInt(payload.size());
			payload.writeTo(out);
			return all.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] resource(String id, long lastModified, long total, long offset, byte[] data, int from, int len) {
		return packet(RESOURCE, o -> {
			o.writeUTF(id);
			o.writeLong(lastModified);
			o.writeLong(total);
			o.writeLong(offset);
			o.writeInt(len);
			o.write(data, from, len);
		});
	}

	/** Reads one packet; returns {type, payload}. The client rejects lengths above 100 000 000 too. */
	static Object[] read(DataInputStream in) throws IOException {
		int type = in.readUnsignedShort();
		int len = in.readInt();
		if (len < 0 || len > 100_000_000) {
			throw new IOException("Invalid packet length " + len + " for type " + type);
		}
		byte[] payload = new byte[len];
		in.readFully(payload);
		return new Object[] { type, payload };
	}

	/**
	 * Decodes a client packet. A zstd packet (0x3e) is unwrapped and its inner packet returned, marked
	 * "zstd":true. blobSink stores media bytes (answerId, bytes) and returns a file name for the record.
	 */
	static Map<String, Object> decode(int type, byte[] payload, BiFunction<String, byte[], String> blobSink) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("type", type);
		m.put("name", name(type));
		m.put("length", payload.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		try {
			switch (type) {
			case NULL:
			case PING:
				break;
			case CLIENT_INFO: {
				m.put("clientType", in.readUnsignedShort());
				int n = in.readUnsignedShort();
				List<Object> nested = new ArrayList<>();
				Map<String, Object> props = new LinkedHashMap<>();
				for (int i = 0; i < n; i++) {
					Object[] p = read(in);
					Map<String, Object> d = decode((Integer) p[0], (byte[]) p[1], blobSink);
					if ((Integer) p[0] == PROPERTY) {
						props.put((String) d.get("property"), d.get("value"));
					} else {
						nested.add(d);
					}
				}
				m.put("nested", nested);
				m.put("properties", props);
				break;
			}
			case TICKET:
				m.put("ticketId", in.readInt());
				m.put("ticketPass", in.readUTF());
				break;
			case PROPERTY:
				m.put("property", in.readUTF());
				m.put("value", in.readUTF());
				break;
			case SECTION_REQUEST:
			case SECTION_CLOSE:
				m.put("id", in.readUTF());
				break;
			case RESOURCE_REQUEST:
				m.put("id", in.readUTF());
				m.put("ifModifiedSince", in.readLong());
				m.put("offset", in.readLong());
				m.put("mtu", in.readInt());
				break;
			case TIME:
				m.put("currentTime", in.readLong());
				m.put("requestedAt", in.readLong());
				break;
			case BINARY: {
				m.put("binaryType", in.readUTF());
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				m.put("dataLength", data.length);
				String text = utf8(data);
				if (text != null) {
					m.put("text", text);
				} else {
					m.put("base64", Base64.getEncoder().encodeToString(data));
					if (data.length >= 2 && ((data[0] & 0xff) << 8 | (data[1] & 0xff)) == data.length - 2) {
						// one writeUTF string (2-byte length, modified UTF-8), e.g. edit-profile-message's JSON
						m.put("utf", new DataInputStream(new ByteArrayInputStream(data)).readUTF());
					}
				}
				break;
			}
			case ZSTD: {
				int plain = in.readInt();
				byte[] comp = new byte[in.readInt()];
				in.readFully(comp);
				byte[] inner = Zstd.decompress(comp, plain);
				Object[] p = read(new DataInputStream(new ByteArrayInputStream(inner)));
				Map<String, Object> d = decode((Integer) p[0], (byte[]) p[1], blobSink);
				d.put("zstd", true);
				return d;
			}
			case ENCRYPTED:
				m.put("note", "RSA-encrypted; decrypted only after a rule sent the key (ContentRules)");
				break;
			case 9: case 10: case 11: case 31: case 35: case 36: case 37: case 38: case 45:
				decodeAnswer(type, in, m, blobSink);
				break;
			default:
				m.put("payloadBase64", Base64.getEncoder().encodeToString(payload));
			}
			if (in.available() > 0) {
				m.put("trailingBytes", in.available());
			}
		} catch (Exception e) {
			m.put("decodeError", e.toString());
			m.put("payloadBase64", Base64.getEncoder().encodeToString(payload));
		}
		return m;
	}

	private static void decodeAnswer(int type, DataInputStream in, Map<String, Object> m,
			BiFunction<String, byte[], String> blobSink) throws IOException {
		m.put("section", in.readUTF());
		m.put("answerId", in.readUTF());
		switch (type) {
		case 9:
			m.put("text", in.readUTF());
			break;
		case 10:
			m.put("itemId", (int) in.readShort());
			break;
		case 11:
			m.put("value", in.readInt());
			break;
		case 31: case 35: case 36: {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			m.put("dataLength", data.length);
			m.put("contentType", in.readUTF());
			if (in.available() > 0) {
				m.put("resourceName", in.readUTF());
				m.put("resourceFolder", in.readUTF());
			}
			m.put("file", blobSink.apply((String) m.get("answerId"), data));
			break;
		}
		case 37: {
			int n = in.readShort();
			List<Object> answers = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				Object[] p = read(in);
				answers.add(decode((Integer) p[0], (byte[]) p[1], blobSink));
			}
			m.put("answers", answers);
			break;
		}
		case 38:
			m.put("millis", in.readLong());
			if (in.available() > 0) {
				m.put("dateString", in.readUTF());
				m.put("timeZone", in.readUTF());
			}
			break;
		case 45: {
			int n = in.readShort();
			List<Object> sel = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				Map<String, Object> s = new LinkedHashMap<>();
				s.put("itemId", (int) in.readShort());
				s.put("selected", in.readBoolean());
				sel.add(s);
			}
			m.put("selections", sel);
			break;
		}
		}
	}

	private static String utf8(byte[] data) {
		try {
			String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
			return s.chars().allMatch(c -> c >= 0x20 || c == '\n' || c == '\r' || c == '\t') ? s : null;
		} catch (CharacterCodingException e) {
			return null;
		}
	}

	/** Minimal JSON writer for maps, lists, strings, numbers and booleans. */
	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(o, b);
		return b.toString();
	}

	private static void json(Object o, StringBuilder b) {
		if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) b.append(',');
				first = false;
				json(String.valueOf(e.getKey()), b);
				b.append(':');
				json(e.getValue(), b);
			}
			b.append('}');
		} else if (o instanceof List) {
			b.append('[');
			for (int i = 0; i < ((List<?>) o).size(); i++) {
				if (i > 0) b.append(',');
				json(((List<?>) o).get(i), b);
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean || o == null) {
			b.append(o);
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}
}
