package com.drabevan.stub;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a section file (content/sections/&lt;id&gt;.txt, format in content/README.md) and encodes it as
 * one complete type-5 SectionPacket: [0x06 main object id], one [0x01 ContentObject] per object,
 * [0x2e property] per section property. Record layouts follow the client's DataInputWrapper
 * constructors (protocol.md 3.5); binary XML follows bxml/BinaryXmlReader.
 */
final class SectionFile {

	/** One "[kind id]" block (or the section head, kind null) with its "key: value" lines in order. */
	static final class Obj {
		final String kind, id;
		final List<String[]> fields = new ArrayList<>();

		Obj(String kind, String id) {
			this.kind = kind;
			this.id = id;
		}

		String get(String key, String def) {
			for (String[] f : fields) {
				if (f[0].equals(key)) return f[1];
			}
			return def;
		}

		String s(String key) {
			return get(key, "");
		}

		int i(String key, int def) {
			String v = get(key, null);
			return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
		}

		List<String> all(String key) {
			List<String> r = new ArrayList<>();
			for (String[] f : fields) {
				if (f[0].equals(key)) r.add(f[1]);
			}
			return r;
		}
	}

	private static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("menu", 1), Map.entry("textbox", 2),
			Map.entry("command", 3), Map.entry("menuitem", 4), Map.entry("textinput", 5), Map.entry("choice", 6),
			Map.entry("numericinput", 7), Map.entry("sectionlink", 8), Map.entry("form", 9),
			Map.entry("composite", 21), Map.entry("alert", 22), Map.entry("multichoice", 24),
			Map.entry("stringitem", 25), Map.entry("styleclass", 27), Map.entry("survey", 35), Map.entry("xml", 38),
			Map.entry("compasssurvey", 41), Map.entry("bxml", 42));

	private static final List<String> COMMAND_TYPES = List.of("", "screen", "back", "cancel", "ok", "help", "stop",
			"exit", "item");

	static List<Obj> parse(Path file) throws IOException {
		List<Obj> objs = new ArrayList<>();
		Obj cur = new Obj(null, null);
		objs.add(cur);
		int n = 0;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			n++;
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("#")) continue;
			if (Character.isWhitespace(line.charAt(0)) && !cur.fields.isEmpty()) {
				String[] last = cur.fields.get(cur.fields.size() - 1);
				last[1] = last[1].isEmpty() ? t : last[1] + "\n" + t;
			} else if (t.startsWith("[") && t.endsWith("]")) {
				String[] p = t.substring(1, t.length() - 1).trim().split("\\s+", 2);
				if (p.length < 2 || !TYPES.containsKey(p[0]) && !MoreKinds.TYPES.containsKey(p[0]) && !MediaObjects.TYPES.containsKey(p[0])) {
					throw new IOException(file + ":" + n + ": expected [kind id], kind one of " + TYPES.keySet());
				}
				objs.add(cur = new Obj(p[0], p[1]));
			} else if (t.indexOf(':') > 0) {
				int c = t.indexOf(':');
				cur.fields.add(new String[] { t.substring(0, c).trim(), t.substring(c + 1).trim() });
			} else {
				throw new IOException(file + ":" + n + ": expected 'key: value' or '[kind id]'");
			}
		}
		return objs;
	}

	/** The complete type-5 packet for the section in file, action 0 (fill). */
	static byte[] build(String sectionId, Path file) throws IOException {
		return build(sectionId, file, 0);
	}

	/** The same with the given action (1 = update: the client merges these objects and properties). */
	static byte[] build(String sectionId, Path file, int action) throws IOException {
		List<Obj> objs = parse(file);
		Obj head = objs.remove(0);
		List<byte[]> nested = new ArrayList<>();
		String main = head.get("main", objs.isEmpty() ? "" : objs.get(0).id);
		nested.add(Wire.packet(Wire.SECTION_MAIN, o -> o.writeUTF(main)));
		for (Obj obj : objs) {
			try {
				nested.add(Wire.packet(Wire.CONTENT_OBJECT, o -> encode(obj, o)));
			} catch (RuntimeException e) {
				throw new IOException(file + ": [" + obj.kind + " " + obj.id + "]: " + e.getMessage(), e);
			}
		}
		for (String p : head.all("prop")) {
			String[] kv = pair(p, "=");
			nested.add(Wire.packet(Wire.PROPERTY, o -> {
				o.writeUTF(kv[0]);
				o.writeUTF(kv[1]);
			}));
		}
		return Wire.packet(Wire.SECTION, o -> {
			o.writeUTF(sectionId);
			o.writeByte(action);
			o.writeInt(nested.size());
			for (byte[] b : nested) o.write(b);
		});
	}

	private static void encode(Obj x, DataOutputStream o) throws IOException {
		if (!TYPES.containsKey(x.kind) && MoreKinds.TYPES.containsKey(x.kind)) {
			MoreKinds.encode(x, o);
			return;
		}
		int type = TYPES.containsKey(x.kind) ? TYPES.get(x.kind) : MediaObjects.TYPES.get(x.kind);
		o.writeShort(type);
		o.writeUTF(x.id);
		switch (type) {
		case 1: // Menu
			List<String> items = x.all("item");
			o.writeShort(items.size());
			for (String it : items) {
				String[] p = pair(it, "->");
				o.writeUTF(p[0]);
				o.writeUTF(p[1]);
			}
			o.writeUTF(x.s("title"));
			cmds(x, o);
			o.writeUTF(x.s("defaultcmd"));
			o.writeUTF(x.s("style"));
			props(x, o);
			break;
		case 2: // TextBox
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("text"));
			cmds(x, o);
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			props(x, o);
			break;
		case 3: // Command
			o.writeUTF(x.s("label"));
			String ct = x.get("type", "screen");
			o.writeByte(COMMAND_TYPES.contains(ct) ? COMMAND_TYPES.indexOf(ct) : Integer.parseInt(ct));
			o.writeByte(x.i("priority", 1));
			o.writeUTF(x.s("icon"));
			props(x, o);
			break;
		case 4: // MenuItem
			o.writeUTF(x.s("label"));
			o.writeUTF(x.s("image"));
			o.writeUTF(x.s("text"));
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			cmds(x, o);
			props(x, o);
			break;
		case 5: // TextInput
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("initial"));
			o.writeShort(x.i("maxsize", 100));
			cmds(x, o);
			o.writeInt(x.i("constraints", 0));
			o.writeUTF(x.s("inputmode"));
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			props(x, o);
			break;
		case 6: // ChoiceInput
		case 24: { // MultiChoiceInput
			cmds(x, o);
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("selectcmd"));
			List<String[]> opts = new ArrayList<>();
			for (String s : x.all("option")) opts.add(split(s, 5));
			List<String> selected = List.of(x.s("selected").split("\\s*,\\s*"));
			o.writeShort(opts.size());
			for (String[] p : opts) {
				o.writeShort(Integer.parseInt(p[0]));
				o.writeUTF(p[1]);
				if (type == 24) o.writeBoolean(selected.contains(p[0]));
			}
			if (type == 6) {
				o.writeShort(x.i("initial", -1));
				o.writeUTF(x.s("style"));
			} else {
				o.writeUTF(x.s("style"));
				o.writeUTF(x.s("defaultcmd"));
			}
			for (String[] p : opts) {
				o.writeUTF(p[2]);
				o.writeUTF(p[3]);
				o.writeUTF(p[4]);
			}
			if (type == 6) o.writeUTF(x.s("defaultcmd"));
			props(x, o);
			for (int i = 0; i < opts.size(); i++) o.writeShort(0); // per-option cmds
			for (String[] p : opts) optionProps(x, p[0], o);
			break;
		}
		case 7: // NumericInput
			cmds(x, o);
			o.writeUTF(x.s("title"));
			o.writeInt(x.i("min", 0));
			o.writeInt(x.i("max", Integer.MAX_VALUE));
			o.writeInt(x.i("initial", 0));
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			props(x, o);
			break;
		case 8: // SectionLink
			o.writeUTF(x.s("section"));
			o.writeUTF(x.s("entry"));
			o.writeBoolean(Boolean.parseBoolean(x.get("persistent", "false")));
			break;
		case 9: { // Form
			o.writeUTF(x.s("title"));
			cmds(x, o);
			List<String> fi = x.all("item");
			o.writeShort(fi.size());
			for (String s : fi) {
				String[] p = split(s, 6); // objectId | label | layout | appearance | defaultcmd | select target
				o.writeUTF(p[0]);
				o.writeInt(p[2].isEmpty() ? 0 : Integer.parseInt(p[2]));
				o.writeUTF(p[1]);
				o.writeUTF(p[4]);
				o.writeInt(p[3].isEmpty() ? 0 : Integer.parseInt(p[3]));
				o.writeShort(p[5].isEmpty() ? 0 : 1);
				if (!p[5].isEmpty()) {
					o.writeUTF("select_cmd");
					o.writeUTF(p[5]);
				}
			}
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			props(x, o);
			break;
		}
		case 21: // CompositeTarget
			List<String> targets = x.all("target");
			o.writeShort(targets.size());
			for (String s : targets) o.writeUTF(s);
			break;
		case 22: // Alert
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("text"));
			o.writeUTF(x.s("type"));
			o.writeInt(x.i("timeout", 0));
			o.writeUTF(x.s("image"));
			cmds(x, o);
			o.writeUTF(x.s("defaultcmd"));
			break;
		case 25: // StringItem
			o.writeUTF(x.s("text"));
			o.writeUTF(x.s("style"));
			props(x, o);
			break;
		case 35: { // SurveyObject
			o.writeUTF(x.s("section"));
			o.writeUTF(x.s("schedule"));
			o.writeInt(x.i("round", 0));
			o.writeUTF(x.s("end"));
			o.writeUTF(x.s("answeronce"));
			o.writeUTF(x.s("uploadok"));
			o.writeUTF(x.s("uploadfail"));
			List<String> si = x.all("item");
			o.writeShort(si.size());
			for (String s : si) {
				String[] p = split(s, 2); // objectId | condition
				o.writeUTF(p[0]);
				o.writeUTF(p[1]);
			}
			props(x, o);
			break;
		}
		case 27: { // StyleClass: attribute pairs, then the theme name
			List<String> attrs = x.all("attr");
			o.writeShort(attrs.size());
			for (String a : attrs) {
				String[] kv = pair(a, "=");
				o.writeUTF(kv[0]);
				o.writeUTF(kv[1]);
			}
			o.writeUTF(x.s("theme"));
			break;
		}
		case 38: // XmlObject
			o.writeUTF(x.s("xml"));
			break;
		case 41: // CompassSurveyObject
			bxml(x.s("xml"), o);
			break;
		case 42: // BinaryXmlObject
			cmds(x, o);
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("style"));
			bxml(x.s("xml"), o);
			props(x, o);
			break;
		default:
			MediaObjects.encode(type, x, o);
		}
	}

	/** "cmd: id -> target" lines: i16 n, n x (UTF id, UTF target). */
	static void cmds(Obj x, DataOutputStream o) throws IOException {
		List<String> c = x.all("cmd");
		o.writeShort(c.size());
		for (String s : c) {
			String[] p = pair(s, "->");
			o.writeUTF(p[0]);
			o.writeUTF(p[1]);
		}
	}

	/** "prop: name = value" lines: i16 n, n x (UTF name, UTF value). */
	static void props(Obj x, DataOutputStream o) throws IOException {
		List<String> c = x.all("prop");
		o.writeShort(c.size());
		for (String s : c) {
			String[] p = pair(s, "=");
			o.writeUTF(p[0]);
			o.writeUTF(p[1]);
		}
	}

	/** The "optionprop: <option id> | name = value" lines of one option: i16 n, n x (UTF name, UTF value). */
	private static void optionProps(Obj x, String option, DataOutputStream o) throws IOException {
		List<String[]> c = new ArrayList<>();
		for (String s : x.all("optionprop")) {
			String[] p = split(s, 2);
			if (p[0].equals(option)) c.add(pair(p[1], "="));
		}
		o.writeShort(c.size());
		for (String[] p : c) {
			o.writeUTF(p[0]);
			o.writeUTF(p[1]);
		}
	}

	private static String[] pair(String s, String sep) {
		int i = s.indexOf(sep);
		return i < 0 ? new String[] { s.trim(), "" }
				: new String[] { s.substring(0, i).trim(), s.substring(i + sep.length()).trim() };
	}

	/** Splits "a | b | c" into exactly n trimmed parts, missing ones "". */
	static String[] split(String s, int n) {
		String[] p = s.split("\\|", -1);
		String[] r = new String[n];
		for (int i = 0; i < n; i++) r[i] = i < p.length ? p[i].trim() : "";
		return r;
	}

	/** Binary XML: i32 "RBXl", i16 version 1, element tree, string table of element/attribute names. */
	static void bxml(String xml, DataOutputStream o) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("bad xml: " + e.getMessage(), e);
		}
		List<String> table = new ArrayList<>();
		ByteArrayOutputStream tree = new ByteArrayOutputStream();
		element(root, table, new DataOutputStream(tree));
		o.writeInt(0x5242586C);
		o.writeShort(1);
		tree.writeTo(o);
		o.writeShort(table.size());
		for (String s : table) o.writeUTF(s);
	}

	private static void element(Element e, List<String> table, DataOutputStream o) throws IOException {
		o.writeShort(index(table, e.getTagName()));
		NamedNodeMap attrs = e.getAttributes();
		o.writeByte(attrs.getLength());
		for (int i = 0; i < attrs.getLength(); i++) {
			o.writeShort(index(table, attrs.item(i).getNodeName()));
			o.writeUTF(attrs.item(i).getNodeValue());
		}
		List<Element> kids = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) kids.add((Element) c);
			else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(c.getNodeValue());
		}
		if (!text.toString().trim().isEmpty()) {
			o.writeShort(-1);
			o.writeUTF(text.toString().trim());
		}
		o.writeShort(kids.size());
		for (Element k : kids) element(k, table, o);
	}

	private static int index(List<String> table, String name) {
		int i = table.indexOf(name);
		if (i < 0) {
			table.add(name);
			i = table.size() - 1;
		}
		return i;
	}
}
