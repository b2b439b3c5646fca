/*
 * Stand-in for the Re4ctor content server (the real one can't be had here). It speaks the wire
 * protocol as the app's own client code reads and writes it (see the shared notes protocol.md):
 *  - entrance (HTTP): GET <any path>/t/<domain> answers "<ticketId>\n<password>\n";
 *  - gateway (plain TCP, the client's "socket://host:port"): identification bytes, ClientInfo,
 *    pings, zstd-wrapped client packets, sections and resources built from the content folder;
 *  - pushes what content/rules.txt says (ContentRules), HTTP resources at /res/<id> (HttpResources),
 *    and on request an https entrance and ssl:// gateway with a run-time certificate (TlsFrontends).
 * Everything the app sends is decoded, printed and appended to <data>/received.jsonl.
 * For network faults, tests can take the gateway down and back (stopGateway, restartGateway), make it
 * silent (setSilent), push raw bytes to clients (push) and make the entrance refuse tickets.
 *
 * Settings (argument --name=value or system property stub.name):
 *   host (127.0.0.2; the client rewrites //localhost and //127.0.0.1 to 10.0.2.2),
 *   entrancePort (29080), gatewayPort (29063), content (stubs/content, wherever started from),
 *   data (target/stub-data). Port 0 picks a free port.
 */
package com.drabevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Re4ctorStubServer {

	private static final Pattern TICKET_PATH = Pattern.compile(".*/t/([^/]+)/?");

	private final String host;
	private final int entrancePort, gatewayPort;
	private final Path content, data;
	final ContentRules rules;

	private final SecureRandom random = new SecureRandom();
	private final Map<Integer, String> tickets = new HashMap<>();
	private final List<Map<String, Object>> received = new ArrayList<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final AtomicInteger connections = new AtomicInteger(), blobs = new AtomicInteger();
	/** FCM tokens clients registered (binary remotenotification-fcmtoken). */
	public final PushTokens pushTokens;
	final ClientMessages messages;
	private HttpServer http;
	private ServerSocket gateway;
	private final Set<GatewayConnection> live = ConcurrentHashMap.newKeySet();
	private int gatewayDownPort;
	private volatile boolean silent, refuseTickets;
	final CompassService compass;
	private TlsFrontends tls;

	public Re4ctorStubServer(String host, int entrancePort, int gatewayPort, File content, File data) {
		this.host = host;
		this.entrancePort = entrancePort;
		this.gatewayPort = gatewayPort;
		this.content = content.toPath().toAbsolutePath().normalize();
		this.data = data.toPath().toAbsolutePath().normalize();
		this.rules = new ContentRules(this, this.content);
		this.compass = new CompassService(this, this.content);
		this.pushTokens = new PushTokens(this.data);
		this.messages = new ClientMessages(this.content, this.data);
	}

	public static void main(String[] args) throws Exception {
		// Default content: stubs/content, found from this jar (stubs/target/*.jar) or classes folder.
		File stubs = new File(Re4ctorStubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getParentFile().getParentFile();
		String defContent = new File(stubs, "content").getPath();
		Re4ctorStubServer s = new Re4ctorStubServer(setting(args, "host", "127.0.0.2"),
				Integer.parseInt(setting(args, "entrancePort", "29080")),
				Integer.parseInt(setting(args, "gatewayPort", "29063")),
				new File(setting(args, "content", defContent)), new File(setting(args, "data", "target/stub-data")));
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
	}

	private static String setting(String[] args, String name, String def) {
		for (String a : args) {
			if (a.startsWith("--" + name + "=")) return a.substring(name.length() + 3);
		}
		return System.getProperty("stub." + name, def);
	}

	public synchronized void start() throws IOException {
		Files.createDirectories(data);
		if (!Files.isDirectory(content.resolve("sections"))) log("warning: no folder " + content.resolve("sections"));
		loadTickets();
		InetAddress addr = InetAddress.getByName(host);
		http = HttpServer.create(new InetSocketAddress(addr, entrancePort), 0);
		http.createContext("/", this::entrance);
		http.createContext("/res/", new HttpResources(this));
		http.start();
		startGateway(gatewayPort);
		log("entrance " + entranceUrl() + "  gateway " + gatewayUrl() + "  content " + content + "  data " + data);
	}

	/** Also serves an https entrance and an ssl:// gateway with a certificate made at run time. */
	public synchronized TlsFrontends startTls() throws Exception {
		return tls = new TlsFrontends(this, host, data);
	}

	public synchronized void stop() {
		if (tls != null) tls.stop();
		if (http != null) http.stop(0);
		try {
			if (gateway != null) gateway.close();
		} catch (IOException e) {
		}
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		http = null;
		gateway = null;
	}

	/** Closes every client connection, as a dropped network would; the server keeps listening. */
	public void dropConnections() {
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The client's entrance URL, e.g. http://127.0.0.2:29080/reactor3-entrance/ */
	public String entranceUrl() {
		return "http://" + host + ":" + http.getAddress().getPort() + "/reactor3-entrance/";
	}

	/** The client's gateway URL, e.g. socket://127.0.0.2:29063 */
	public String gatewayUrl() {
		return "socket://" + host + ":" + gateway.getLocalPort();
	}

	/** The stand-in's data folder (received.jsonl, media/ with the media answers received). */
	public Path dataDir() {
		return data;
	}

	/** Everything received so far, oldest first: one map per packet (see Wire.decode), or ticket request. */
	public List<Map<String, Object>> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The first received record whose "name" is name (e.g. "FORM_ANSWER"), waiting up to timeoutMillis; null if none. */
	public Map<String, Object> awaitPacket(String name, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (received) {
			while (true) {
				for (Map<String, Object> m : received) {
					if (name.equals(m.get("name"))) return m;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				received.wait(left);
			}
		}
	}

	void entrance(HttpExchange ex) throws IOException {
		Matcher m = TICKET_PATH.matcher(ex.getRequestURI().getPath());
		byte[] body;
		int status = 200;
		if (!"GET".equals(ex.getRequestMethod()) || !m.matches()) {
			status = 404;
			body = "not found\n".getBytes(StandardCharsets.UTF_8);
		} else if (refuseTickets) {
			status = 503;
			body = "no tickets issued now\n".getBytes(StandardCharsets.UTF_8);
		} else {
			int id;
			String pass = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
			synchronized (tickets) {
				do {
					id = 1 + random.nextInt(Integer.MAX_VALUE - 1);
				} while (tickets.containsKey(id));
				tickets.put(id, pass);
			}
			Files.writeString(data.resolve("tickets.txt"), id + " " + pass + " " + m.group(1) + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			body = (id + "\n" + pass + "\n").getBytes(StandardCharsets.UTF_8);
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("name", "TICKET_REQUEST");
			r.put("domain", m.group(1));
			r.put("ticketId", id);
			r.put("from", String.valueOf(ex.getRemoteAddress()));
			record(r);
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private void loadTickets() throws IOException {
		Path f = data.resolve("tickets.txt");
		if (!Files.exists(f)) return;
		synchronized (tickets) {
			for (String line : Files.readAllLines(f)) {
				String[] p = line.split(" ");
				if (p.length >= 2) tickets.put(Integer.parseInt(p[0]), p[1]);
			}
		}
	}

	boolean knowsTicket(int id, String pass) {
		synchronized (tickets) {
			return pass.equals(tickets.get(id));
		}
	}

	private void acceptLoop() {
		ServerSocket ss = gateway;
		while (!ss.isClosed()) {
			try {
				Socket s = ss.accept();
				sockets.add(s);
				GatewayConnection c = new GatewayConnection(this, s, connections.incrementAndGet());
				live.add(c);
				Thread t = new Thread(() -> {
					c.run();
					sockets.remove(s);
					live.remove(c);
				}, "stub-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!ss.isClosed()) log("accept: " + e);
			}
		}
	}

	private void startGateway(int port) throws IOException {
		gateway = new ServerSocket();
		gateway.setReuseAddress(true);
		gateway.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);
		Thread accept = new Thread(this::acceptLoop, "stub-gateway");
		accept.setDaemon(true);
		accept.start();
	}

	/** Takes the gateway down (listener and open connections) while the entrance stays up: the network lost. */
	public synchronized void stopGateway() throws IOException {
		gatewayDownPort = gateway.getLocalPort();
		gateway.close();
		for (Socket s : sockets) {
			s.close();
		}
		log("gateway stopped");
	}

	/** Brings the gateway back on the port it had. */
	public synchronized void restartGateway() throws IOException {
		startGateway(gatewayDownPort);
		log("gateway restarted " + gatewayUrl());
	}

	/** While set, the entrance answers ticket requests with 503 (an entrance that refuses). */
	public void setRefuseTickets(boolean refuse) {
		refuseTickets = refuse;
	}

	/** While silent, the gateway reads and records what clients send but answers nothing (a stalled link). */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	boolean isSilent() {
		return silent;
	}

	/** Writes raw bytes (whole packets or deliberately broken ones) to every connected client, also while silent: a server push. */
	public void push(byte[] bytes) throws IOException {
		for (GatewayConnection c : live) {
			c.write(bytes);
		}
	}

	/** content/sections/<id>.txt, or null if there is none. */
	Path sectionFile(String id) {
		return inside(content.resolve("sections"), id + ".txt");
	}

	/** content/resources/<id>, or null if there is none. */
	Path resourceFile(String id) {
		return inside(content.resolve("resources"), id);
	}

	private static Path inside(Path dir, String name) {
		Path p = dir.resolve(name).normalize();
		return p.startsWith(dir) && Files.isRegularFile(p) ? p : null;
	}

	/** Stores media answer bytes under <data>/media and returns the file name. */
	String saveBlob(String answerId, byte[] bytes) {
		String name = blobs.incrementAndGet() + "-" + answerId.replaceAll("[^A-Za-z0-9._-]", "_") + ".bin";
		try {
			Files.createDirectories(data.resolve("media"));
			Files.write(data.resolve("media").resolve(name), bytes);
		} catch (IOException e) {
			log("cannot save media: " + e);
		}
		return "media/" + name;
	}

	void record(Map<String, Object> m) {
		m.put("time", Instant.now().toString());
		String line = Wire.json(m);
		synchronized (received) {
			received.add(m);
			received.notifyAll();
			log("received " + line);
			try {
				Files.writeString(data.resolve("received.jsonl"), line + "\n", StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			} catch (IOException e) {
				log("cannot write received.jsonl: " + e);
			}
		}
	}

	void log(String s) {
		System.out.println("[re4ctor-stub] " + s);
	}
}
