package com.drabevan.stub;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Section file kinds beyond SectionFile's own, encoded as the client's DataInputWrapper
 * constructors read them (content/DateInput, Table, PollGraph, ResourceObject type 10):
 * <pre>
 * [dateinput id]  title, initial (text), millis (initial time, -1 none), mode (1 date, 2 time, 3 both), cmd, style, defaultcmd, prop
 * [table id]      title, style, cmd, header (true: first row is a header), `row: a | b | c` (repeatable), prop
 * [pollgraph id]  title, style, cmd, `bar: legend | value | label` (repeatable), info, scale, orientation, defaultcmd, prop
 * [image id]      resource (resource id), alt, width, height, prop
 * [style id]      `attr: name = value` (repeatable), theme: a style class (27) objects name in their style
 * </pre>
 */
final class MoreKinds {

	static final Map<String, Integer> TYPES = Map.of("dateinput", 20, "table", 30, "pollgraph", 28, "image", 10,
			"style", 27);

	private MoreKinds() {
	}

	static void encode(SectionFile.Obj x, DataOutputStream o) throws IOException {
		int type = TYPES.get(x.kind);
		o.writeShort(type);
		o.writeUTF(x.id);
		switch (type) {
		case 20:
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("initial"));
			SectionFile.cmds(x, o);
			o.writeLong(Long.parseLong(x.get("millis", "-1")));
			o.writeByte(x.i("mode", 1));
			o.writeUTF(x.s("style"));
			o.writeUTF(x.s("defaultcmd"));
			SectionFile.props(x, o);
			break;
		case 30: {
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("style"));
			SectionFile.cmds(x, o);
			o.writeBoolean(Boolean.parseBoolean(x.get("header", "false")));
			o.writeBoolean(false);
			o.writeUTF("");
			o.writeUTF("");
			List<String> rows = x.all("row");
			int cols = rows.isEmpty() ? 0 : rows.get(0).split("\\|", -1).length;
			o.writeShort(cols);
			o.writeShort(rows.size());
			for (int c = 0; c < cols; c++) {
				o.writeShort(0);
				o.writeShort(0);
				for (String r : rows) o.writeUTF(SectionFile.split(r, cols)[c]);
			}
			SectionFile.props(x, o);
			break;
		}
		case 28: {
			o.writeUTF(x.s("title"));
			o.writeUTF(x.s("style"));
			SectionFile.cmds(x, o);
			List<String> bars = x.all("bar");
			o.writeShort(bars.size());
			for (String b : bars) {
				String[] p = SectionFile.split(b, 3);
				o.writeUTF(p[0]);
				o.writeInt(Integer.parseInt(p[1]));
				o.writeUTF(p[2]);
			}
			o.writeUTF(x.s("info"));
			o.writeInt(x.i("scale", 100));
			o.writeByte(x.i("orientation", 0));
			o.writeUTF(x.s("defaultcmd"));
			SectionFile.props(x, o);
			break;
		}
		case 10:
			o.writeUTF(x.s("resource"));
			o.writeUTF(x.s("alt"));
			o.writeInt(x.i("width", 0));
			o.writeInt(x.i("height", 0));
			o.writeInt(0);
			o.writeInt(0);
			o.writeInt(0);
			o.writeBoolean(true);
			o.writeBoolean(true);
			o.writeBoolean(false);
			o.writeBoolean(false);
			o.writeShort(0);
			SectionFile.props(x, o);
			break;
		case 27: {
			List<String> attrs = x.all("attr");
			o.writeShort(attrs.size());
			for (String a : attrs) {
				int eq = a.indexOf('=');
				o.writeUTF(a.substring(0, eq).trim());
				o.writeUTF(a.substring(eq + 1).trim());
			}
			o.writeUTF(x.s("theme"));
			break;
		}
		}
	}
}
