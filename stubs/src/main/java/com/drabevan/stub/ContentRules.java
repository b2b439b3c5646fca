package com.drabevan.stub;

import com.github.luben.zstd.Zstd;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * What the stand-in pushes on its own, as its content folder says: content/rules.txt, one rule a line,
 * "when &lt;trigger&gt;: &lt;action&gt;" ('#' starts a comment). After each packet the client sends, every
 * rule whose trigger matches it runs its action on that connection, in file order.
 *
 * Triggers: connect (the ClientInfo packet) | message &lt;prefix&gt; (a "message" property, i.e. __msg,
 * whose text starts with prefix) | property &lt;name&gt; | answer &lt;answerId&gt; (any answer, also one
 * decrypted from 0x33) | binary &lt;type&gt; | sectionrequest &lt;id&gt; | sectionclose &lt;id&gt; | resource &lt;id&gt;.
 *
 * Actions (prefix "huffman " or "zstd " sends the packet compressed that way):
 * event &lt;target&gt; (EventPacket, current section) | event &lt;section&gt; | &lt;objectId&gt; | &lt;delayMs&gt; | &lt;uiTarget&gt;
 * | update &lt;sectionId&gt; &lt;file&gt; (SectionPacket action 1 from sections/&lt;file&gt;.txt)
 * | section &lt;sectionId&gt; &lt;file&gt; (action 0) | property &lt;name&gt; = &lt;value&gt; | binary &lt;type&gt; &lt;text&gt;
 * | lobby &lt;sectionId&gt; (SectionSelectionPacket 0) | rsakey (the server's RSA public key, 0x34)
 * | close (the server drops the connection).
 * In an action, $value stands for the triggering packet's value/text.
 */
final class ContentRules {

	private final Re4ctorStubServer server;
	private final Path content;
	private KeyPair rsa;

	ContentRules(Re4ctorStubServer server, Path content) {
		this.server = server;
		this.content = content;
	}

	interface Sender {
		void send(byte[] packet) throws IOException;
	}

	/** Decrypts an encrypted packet (0x33) with the key sent by "rsakey" and decodes what it held. */
	void decrypt(Map<String, Object> m, byte[] payload) {
		if (rsa == null) return;
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			int block = (((RSAPublicKey) rsa.getPublic()).getModulus().bitLength() + 7) / 8;
			java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
			for (int i = 0; i < payload.length; i += block) {
				plain.write(c.doFinal(payload, i, Math.min(block, payload.length - i)));
			}
			Object[] p = Wire.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(plain.toByteArray())));
			m.put("decrypted", Wire.decode((Integer) p[0], (byte[]) p[1], server::saveBlob));
		} catch (Exception e) {
			m.put("decryptError", e.toString());
		}
	}

	void after(Map<String, Object> m, Sender out) throws IOException {
		Path f = content.resolve("rules.txt");
		if (!Files.isRegularFile(f)) return;
		for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.startsWith("when ") || line.indexOf(':') < 0) continue;
			String trigger = line.substring(5, line.indexOf(':')).trim();
			String action = line.substring(line.indexOf(':') + 1).trim();
			String value = matches(trigger, m);
			if (value != null) {
				server.log("rule '" + trigger + "' -> " + action);
				if (action.equals("close")) throw new java.net.SocketException("closed by rule '" + trigger + "'");
				out.send(action(action.replace("$value", value)));
			}
		}
	}

	/** The triggering value when trigger matches the packet, else null. */
	private static String matches(String trigger, Map<String, Object> m) {
		Map<?, ?> d = (Map<?, ?>) m.get("decrypted");
		if (d != null && trigger.startsWith("answer ")) m = (Map<String, Object>) d;
		String[] t = trigger.split("\\s+", 2);
		String arg = t.length > 1 ? t[1] : "";
		String name = String.valueOf(m.get("name"));
		switch (t[0]) {
		case "connect":
			return name.equals("CLIENT_INFO") ? "" : null;
		case "message":
			return "message".equals(m.get("property")) && String.valueOf(m.get("value")).startsWith(arg)
					? (String) m.get("value") : null;
		case "property":
			return arg.equals(m.get("property")) ? (String) m.get("value") : null;
		case "answer":
			return name.endsWith("_ANSWER") && arg.equals(m.get("answerId")) ? String.valueOf(m.get("text")) : null;
		case "binary":
			return arg.equals(m.get("binaryType")) ? String.valueOf(m.get("text")) : null;
		case "sectionrequest":
			return name.equals("SECTION_REQUEST") && arg.equals(m.get("id")) ? arg : null;
		case "sectionclose":
			return name.equals("SECTION_CLOSE") && arg.equals(m.get("id")) ? arg : null;
		case "resource":
			return name.equals("RESOURCE_REQUEST") && arg.equals(m.get("id")) ? arg : null;
		}
		return null;
	}

	private byte[] action(String a) throws IOException {
		if (a.startsWith("huffman ")) return huffman(action(a.substring(8)));
		if (a.startsWith("zstd ")) return zstd(action(a.substring(5)));
		String[] p = a.split("\\s+", 2);
		String rest = p.length > 1 ? p[1] : "";
		switch (p[0]) {
		case "event": {
			String[] e = rest.contains("|") ? rest.split("\\|", -1) : new String[] { "", rest, "0", "" };
			return Wire.event(e[0].trim(), e[1].trim(), Integer.parseInt(e[2].trim()), e[3].trim());
		}
		case "update":
		case "section": {
			String[] s = rest.split("\\s+");
			Path f = server.sectionFile(s[1]);
			if (f == null) throw new IOException("no section file " + s[1]);
			return SectionFile.build(s[0], f, p[0].equals("update") ? 1 : 0);
		}
		case "property": {
			int eq = rest.indexOf('=');
			return Wire.packet(Wire.PROPERTY, o -> {
				o.writeUTF(rest.substring(0, eq).trim());
				o.writeUTF(rest.substring(eq + 1).trim());
			});
		}
		case "binary": {
			String[] b = rest.split("\\s+", 2);
			byte[] data = (b.length > 1 ? b[1] : "").getBytes(StandardCharsets.UTF_8);
			return Wire.packet(Wire.BINARY, o -> {
				o.writeUTF(b[0]);
				o.writeInt(data.length);
				o.write(data);
			});
		}
		case "lobby":
			return Wire.packet(0x08, o -> {
				o.writeShort(0);
				o.writeUTF(rest.trim());
			});
		case "rsakey":
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(2048);
				rsa = g.generateKeyPair();
			} catch (Exception e) {
				throw new IOException(e);
			}
			RSAPublicKey k = (RSAPublicKey) rsa.getPublic();
			byte[] n = k.getModulus().toByteArray(), x = k.getPublicExponent().toByteArray();
			return Wire.packet(0x34, o -> {
				o.writeInt(n.length);
				o.write(n);
				o.writeInt(x.length);
				o.write(x);
			});
		}
		throw new IOException("unknown rule action: " + a);
	}

	/** 0x3e: i32 plainSize, i32 compSize, zstd frame of the complete inner packet. */
	static byte[] zstd(byte[] inner) {
		byte[] comp = Zstd.compress(inner, 3);
		return Wire.packet(Wire.ZSTD, o -> {
			o.writeInt(inner.length);
			o.writeInt(comp.length);
			o.write(comp);
		});
	}

	/** 0x36: i16 innerType, i32 innerLength, the inner payload Huffman-coded (see HuffmanCode). */
	static byte[] huffman(byte[] inner) {
		int len = ((inner[2] & 0xff) << 24) | ((inner[3] & 0xff) << 16) | ((inner[4] & 0xff) << 8) | (inner[5] & 0xff);
		byte[] coded = HuffmanCode.encode(inner, 6, len);
		return Wire.packet(0x36, o -> {
			o.write(inner, 0, 6);
			o.write(coded);
		});
	}
}
