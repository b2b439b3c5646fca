package com.drabevan.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server answers to a client's messages and plugin packets:
 *  - lookup messages (PropertyPacket "message" = __msg(...)) from the survey's DB cache:
 *    __barcodelookup(__barcode_lookup(db,input,col...),sid[,1]), __dblookup(__dblookup(id,col,db),sid) and
 *    __db_write(__db_write(db,input,'v'|dbcol(col,'v')...),sid,key), answered with an EventPacket that runs
 *    __setbarcodelookup(...) / __setlookupanswer(...). Tables: content/lookup/&lt;db&gt;.csv (header line of
 *    column names, first column the key, values comma-separated). db_write rows are stored in
 *    data/lookup/&lt;db&gt;.csv and are found by later lookups. A lookup in a database that has no table is
 *    not answered (the client's own time-out then applies).
 *  - binary client-log-messages (JSON object keyed by message id): stored in data/client-logs.jsonl and
 *    acknowledged with binary client-log-added-log-message-ids (JSON array of the ids).
 *  - binary locationservice-locations-batch (JSON with batch_id and tracked_locations or trigger_events):
 *    stored in data/location-batches.jsonl and acknowledged with locationservice-batch-id-exists.
 */
final class ClientMessages {

	private final Path content, data;

	ClientMessages(Path content, Path data) {
		this.content = content;
		this.data = data;
	}

	/** The packets to send back for one decoded client packet (none for most). */
	List<byte[]> answer(Map<String, Object> m) throws IOException {
		List<byte[]> out = new ArrayList<>();
		int type = (Integer) m.get("type");
		if (type == Wire.PROPERTY && "message".equals(m.get("property"))) {
			String target = lookup(unwrap((String) m.get("value"), "msg"));
			if (target != null) out.add(Wire.event("", target, 0, ""));
		} else if (type == Wire.BINARY && m.get("text") != null) {
			String text = (String) m.get("text");
			if ("client-log-messages".equals(m.get("binaryType"))) {
				Map<?, ?> logs = (Map<?, ?>) Json.parse(text);
				append("client-logs.jsonl", text);
				List<Object> ids = new ArrayList<>();
				for (Object id : logs.keySet()) ids.add(Long.parseLong((String) id));
				out.add(binary("client-log-added-log-message-ids", Wire.json(ids)));
			} else if ("locationservice-locations-batch".equals(m.get("binaryType"))) {
				Map<?, ?> batch = (Map<?, ?>) Json.parse(text);
				append("location-batches.jsonl", text);
				Map<String, Object> ack = new LinkedHashMap<>();
				ack.put("batch_id", ((Number) batch.get("batch_id")).longValue());
				ack.put("batch_type", batch.containsKey("tracked_locations") ? "tracked_locations" : "trigger_events");
				out.add(binary("locationservice-batch-id-exists", Wire.json(ack)));
			}
		}
		return out;
	}

	/** The client target that answers a lookup macro, or null when there is nothing to answer. */
	private String lookup(String macro) throws IOException {
		if (macro == null) return null;
		List<String> p;
		if ((p = args(macro, "barcodelookup")) != null) {
			List<String> q = args(p.get(0), "barcode_lookup");
			Map<String, String> row = row(q.get(0), q.get(1));
			if (row == null && table(q.get(0)).isEmpty()) return null;
			StringBuilder t = new StringBuilder("__setbarcodelookup(").append(p.get(0));
			for (String col : q.subList(2, q.size())) {
				String v = row == null ? null : row.get(col);
				t.append(',').append(v == null ? "kwpnotfound" : quote(v));
			}
			return t.append(')').toString();
		}
		if ((p = args(macro, "dblookup")) != null) {
			List<String> q = args(p.get(0), "dblookup");
			Map<String, String> row = row(q.get(2), q.get(0));
			if (row == null && table(q.get(2)).isEmpty()) return null;
			String v = row == null ? null : row.get(q.get(1));
			return "__setlookupanswer(" + p.get(0) + "," + (v == null ? "0" : v) + ")";
		}
		if ((p = args(macro, "db_write")) != null) {
			List<String> q = args(p.get(0), "db_write");
			if (!q.get(0).matches("[\\w-]+")) return null;
			List<String> header = new ArrayList<>(List.of("id"));
			List<String> values = new ArrayList<>(List.of(q.get(1)));
			for (String v : q.subList(2, q.size())) {
				List<String> col = args("__" + v, "dbcol");
				header.add(col != null ? col.get(0) : "value" + header.size());
				values.add(unquote(col != null ? col.get(1) : v));
			}
			Path f = data.resolve("lookup").resolve(q.get(0) + ".csv");
			Files.createDirectories(f.getParent());
			if (!Files.exists(f)) Files.writeString(f, String.join(",", header) + "\n");
			Files.writeString(f, String.join(",", values) + "\n", StandardOpenOption.APPEND);
			return "__setbarcodelookup(" + p.get(0) + ",1," + p.get(2) + ")";
		}
		return null;
	}

	/** Rows of a database: the content table, then the rows written by db_write. */
	private List<Map<String, String>> table(String db) throws IOException {
		List<Map<String, String>> rows = new ArrayList<>();
		if (!db.matches("[\\w-]+")) return rows;
		for (Path f : new Path[] { content.resolve("lookup").resolve(db + ".csv"), data.resolve("lookup").resolve(db + ".csv") }) {
			if (!Files.isRegularFile(f)) continue;
			List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
			String[] head = lines.get(0).split(",", -1);
			for (String line : lines.subList(1, lines.size())) {
				String[] v = line.split(",", -1);
				Map<String, String> r = new LinkedHashMap<>();
				for (int i = 0; i < head.length && i < v.length; i++) r.put(head[i].trim(), v[i].trim());
				rows.add(r);
			}
		}
		return rows;
	}

	private Map<String, String> row(String db, String key) throws IOException {
		Map<String, String> found = null;
		for (Map<String, String> r : table(db)) {
			if (key.equals(r.values().iterator().next())) found = r;
		}
		return found;
	}

	/** "__name(a,b(c),'d,e')" → [a, b(c), 'd,e']; null when s is not that macro. */
	static List<String> args(String s, String name) {
		if (s == null || !s.startsWith("__" + name + "(") || !s.endsWith(")")) return null;
		List<String> r = new ArrayList<>();
		int depth = 0, from = name.length() + 3;
		boolean q = false;
		for (int i = from; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			if (c == '\'') q = !q;
			else if (!q && (c == '(' || c == '[')) depth++;
			else if (!q && (c == ')' || c == ']')) depth--;
			else if (!q && depth == 0 && c == ',') {
				r.add(s.substring(from, i).trim());
				from = i + 1;
			}
		}
		r.add(s.substring(from, s.length() - 1).trim());
		return r;
	}

	private static String unwrap(String s, String name) {
		List<String> a = args(s, name);
		return a == null ? s : a.get(0);
	}

	private static String quote(String v) {
		return "'" + v.replace("'", "''") + "'";
	}

	private static String unquote(String v) {
		return v.length() >= 2 && v.startsWith("'") && v.endsWith("'") ? v.substring(1, v.length() - 1).replace("''", "'") : v;
	}

	private static byte[] binary(String binaryType, String json) {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		return Wire.packet(Wire.BINARY, o -> {
			o.writeUTF(binaryType);
			o.writeInt(b.length);
			o.write(b);
		});
	}

	private void append(String file, String line) throws IOException {
		Files.writeString(data.resolve(file), line.replace('\n', ' ') + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
