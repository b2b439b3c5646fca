package com.drabevan.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in's TLS entrances: an https entrance (same ticket handler as the plain one) and an ssl://
 * gateway (same GatewayConnection), both with a self-signed certificate made at run time with the
 * JDK's keytool into &lt;data&gt;/stub-tls.p12. No client trusts it until the user accepts it.
 */
public final class TlsFrontends {

	private static final char[] PASS = "stub-tls".toCharArray();

	private final Re4ctorStubServer server;
	private final String host;
	private final HttpsServer https;
	private final ServerSocket gateway;
	private int connections = 1000;

	TlsFrontends(Re4ctorStubServer server, String host, Path data) throws Exception {
		this.server = server;
		this.host = host;
		Path store = data.resolve("stub-tls.p12");
		if (!Files.exists(store)) {
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=" + host, "-ext", "SAN=ip:" + host, "-storetype", "PKCS12",
					"-keystore", store.toString(), "-storepass", new String(PASS), "-keypass", new String(PASS))
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			ks.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		InetAddress addr = InetAddress.getByName(host);
		https = HttpsServer.create(new InetSocketAddress(addr, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", server::entrance);
		https.start();
		gateway = ctx.getServerSocketFactory().createServerSocket(0, 50, addr);
		Thread t = new Thread(this::acceptLoop, "stub-tls-gateway");
		t.setDaemon(true);
		t.start();
		server.log("tls entrance " + entranceUrl() + "  tls gateway " + gatewayUrl());
	}

	public String entranceUrl() {
		return "https://" + host + ":" + https.getAddress().getPort() + "/reactor3-entrance/";
	}

	public String gatewayUrl() {
		return "ssl://" + host + ":" + gateway.getLocalPort();
	}

	private void acceptLoop() {
		while (!gateway.isClosed()) {
			try {
				Socket s = gateway.accept();
				int n = ++connections;
				Thread t = new Thread(() -> new GatewayConnection(server, s, n).run(), "stub-tls-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!gateway.isClosed()) server.log("tls accept: " + e);
			}
		}
	}

	void stop() {
		https.stop(0);
		try {
			gateway.close();
		} catch (IOException e) {
		}
	}
}
