package com.drabevan.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One client on the gateway socket: 10 identification bytes, then framed packets both ways. Answers
 * pings, resource requests (sections built from their files, other resources in chunks or "not
 * modified"), section requests and time requests; records everything the client sends.
 */
final class GatewayConnection implements Runnable {

	private static final Pattern SECTION_RESOURCE = Pattern.compile("__(?:compiled)?section\\((.*)\\)");

	private final Re4ctorStubServer server;
	private final Socket socket;
	private final int number;
	private OutputStream out;

	GatewayConnection(Re4ctorStubServer server, Socket socket, int number) {
		this.server = server;
		this.socket = socket;
		this.number = number;
	}

	@Override
	public void run() {
		server.log("gateway #" + number + ": connection from " + socket.getRemoteSocketAddress());
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			out = new BufferedOutputStream(s.getOutputStream());
			byte[] ident = new byte[Wire.IDENTIFICATION.length];
			in.readFully(ident);
			if (!Arrays.equals(ident, Wire.IDENTIFICATION)) {
				server.log("gateway #" + number + ": wrong identification bytes " + Arrays.toString(ident));
				return;
			}
			while (true) {
				Object[] p;
				try {
					p = Wire.read(in);
				} catch (EOFException e) {
					break;
				}
				Map<String, Object> m = Wire.decode((Integer) p[0], (byte[]) p[1], server::saveBlob);
				m.put("connection", number);
				if ((Integer) m.get("type") == Wire.CLIENT_INFO) {
					for (Object n : (List<?>) m.get("nested")) {
						Map<?, ?> t = (Map<?, ?>) n;
						if ((Integer) t.get("type") == Wire.TICKET) {
							m.put("ticketKnown", server.knowsTicket((Integer) t.get("ticketId"), (String) t.get("ticketPass")));
						}
					}
				}
				if ((Integer) m.get("type") == Wire.ENCRYPTED) server.rules.decrypt(m, (byte[]) p[1]);
				server.record(m);
				handle(m);
				server.rules.after(m, this::send);
				for (byte[] r : server.messages.answer(m)) send(r);
			}
		} catch (IOException e) {
			server.log("gateway #" + number + ": " + e);
		}
		server.log("gateway #" + number + ": closed");
	}

	private void handle(Map<String, Object> m) throws IOException {
		if (server.compass.handle(m, number, this::send)) return;
		switch ((Integer) m.get("type")) {
		case Wire.PING:
			send(Wire.packet(Wire.NULL, o -> { }));
			break;
		case Wire.TIME:
			long requestedAt = (Long) m.get("currentTime");
			send(Wire.packet(Wire.TIME, o -> {
				o.writeLong(System.currentTimeMillis());
				o.writeLong(requestedAt);
			}));
			break;
		case Wire.SECTION_REQUEST: {
			String id = (String) m.get("id");
			Path f = server.sectionFile(id);
			if (f == null) {
				server.log("gateway #" + number + ": no section file for section " + id);
			} else {
				send(SectionFile.build(id, f));
				server.log("gateway #" + number + ": sent section " + id);
				for (byte[] e : SectionEvents.of(id, f)) send(e);
			}
			break;
		}
		case Wire.FORM_ANSWER: {
			byte[] receipt = AnswerReceipts.receipt(m);
			if (receipt != null) {
				send(receipt);
				server.log("gateway #" + number + ": sent answer receipt for " + m.get("answerId"));
			}
			break;
		}
		case Wire.BINARY:
			server.pushTokens.keep(m);
			break;
		case Wire.PROPERTY:
			MessageReplies.arrived(server, m, this::send);
			break;
		case Wire.RESOURCE_REQUEST:
			answerResource((String) m.get("id"), (Long) m.get("ifModifiedSince"), (Long) m.get("offset"),
					(Integer) m.get("mtu"));
			break;
		}
	}

	/**
	 * Full reply: lastModified = file time, chunk from the requested offset, at most mtu bytes.
	 * "Not modified": same or older file time than ifModifiedSince at offset 0, no data. Unknown
	 * resource: lastModified -1 and no data, which the client takes as "not modified" and stops waiting.
	 */
	private void answerResource(String id, long ifModifiedSince, long offset, int mtu) throws IOException {
		Matcher sm = SECTION_RESOURCE.matcher(id);
		Path survey = server.compass.surveySection(id);
		Path f = survey != null ? survey : sm.matches() ? server.sectionFile(sm.group(1)) : server.resourceFile(id);
		byte[] none = new byte[0];
		if (f == null) {
			server.log("gateway #" + number + ": resource " + id + " not found");
			send(Wire.resource(id, -1, 0, 0, none, 0, 0));
			return;
		}
		long lastModified = Files.getLastModifiedTime(f).toMillis();
		if (ifModifiedSince > 0 && lastModified <= ifModifiedSince && offset <= 0) {
			send(Wire.resource(id, lastModified, 0, 0, none, 0, 0));
			server.log("gateway #" + number + ": resource " + id + " not modified");
			return;
		}
		byte[] data;
		try {
			data = survey != null ? SectionFile.build(id, f) : sm.matches() ? SectionFile.build(sm.group(1), f) : Files.readAllBytes(f);
		} catch (IOException e) {
			server.log("gateway #" + number + ": cannot build " + id + ": " + e.getMessage());
			send(Wire.resource(id, -1, 0, 0, none, 0, 0));
			return;
		}
		int from = offset < 0 || offset > data.length ? 0 : (int) offset;
		int len = Math.min(data.length - from, mtu > 0 ? mtu : data.length);
		send(Wire.resource(id, lastModified, data.length, from, data, from, len));
		server.log("gateway #" + number + ": sent resource " + id + " bytes " + from + ".." + (from + len) + "/" + data.length);
		if (sm.matches() && from + len == data.length) for (byte[] e : SectionEvents.of(sm.group(1), f)) send(e);
	}

	private void send(byte[] packet) throws IOException {
		if (!server.isSilent()) write(packet);
	}

	/** Any bytes to the client, also while silent (server pushes). */
	synchronized void write(byte[] packet) throws IOException {
		out.write(packet);
		out.flush();
	}
}
