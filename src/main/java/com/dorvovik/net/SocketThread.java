package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.secuity.CertificateAcceptListener;
import com.dorvovik.secuity.ReactorSSLTrustManager;
import com.dorvovik.secuity.ReactorSecurityHandler;
import com.dorvovik.util.ZstdHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class SocketThread extends Thread implements ReactorConnector,
		CertificateAcceptListener {

	/**
	 * Chunk size to use for signalling progress for resource input
	 * (in bytes).
	 */
	public static final int RESOURCE_PROGRESS_CHUNK_SIZE = 1024 * 32;

	/**
	 * Only the two schemes that doConnect can parse are accepted, and run skips any other URL in
	 * the list without trying it.
	 */
	public static boolean acceptsUrl(String url) {

		if (url.startsWith("ssl://"))
			return true;
		if (url.startsWith("socket://"))
			return true;

		return false;
	}

	/**
	 * checkForLocalhost rewrites entries in place on each attempt, so getUrls returns the
	 * rewritten forms.
	 */
	private String[] connectionUrls;

	private ReactorController controller;

	private ClientInfoPacket clientInfo;

	/**
	 * Ends the whole reconnect loop for good, unlike closed, which ends only the current session's
	 * read and write loops and is reset by handleConnection.
	 */
	private boolean disconnect;

	private boolean closed;

	private String currentUrl;

	/**
	 * True from startThread until doConnect finishes, and while it is true sendPacket queues every
	 * packet as if connected.
	 */
	private boolean isConnecting = false;

	/**
	 * Only stores state, so no connection is attempted until startThread.
	 */
	public SocketThread(ReactorController controller, String[] urls,
			ClientInfoPacket cip) {

		connectionUrls = urls;
		this.controller = controller;
		clientInfo = cip;
		disconnect = false;
		closed = false;
		currentConnection = null;
		connectIndex = 0;
		this.setPriority(MIN_PRIORITY);
	}

	public SocketThread(ReactorController controller, String url,
			ClientInfoPacket cip) {

		this(controller, new String[] { url }, cip);
	}

	@Override
	public void startThread() {

		// Set before start, so a sendPacket call made while the thread is still starting queues
		// its packet instead of discarding it.
		isConnecting = true;

		this.start();
	}

	@Override
	public void run() {

		Console.println("Socket thread started " + this);

		disconnect = false;
		isConnecting = true;

		connectIndex = 0;

		while (!disconnect) {

			Console.println("Socket thread connection loop " + this);
			if (controller != null)
				controller.getHookManager().throwHook("connectStart", new HashMap<String, Object>());

			// connectIndex keeps its value between passes. A successful connect breaks before the
			// increment, so the next pass retries that same URL, and a pass where all URLs fail
			// leaves it equal to the length, so it wraps to 0.
			if (connectIndex >= connectionUrls.length)
				connectIndex = 0;

			for (; connectIndex < connectionUrls.length && !disconnect; connectIndex++) {
				// Rewriting on every pass does no harm, because the result no longer contains the
				// loopback names.
				connectionUrls[connectIndex] = checkForLocalhost(connectionUrls[connectIndex]);

				if (acceptsUrl(connectionUrls[connectIndex])) {
					if (doConnect(connectionUrls[connectIndex]))
						break;
				}

			}

			// Null here means every URL failed or was skipped.
			if (currentConnection != null) {
				handleConnection();

				if (controller != null)
					controller.connectionClosed();
			}

			// The pause follows both a dropped session and a failed pass, and the notifyAll in
			// disconnect cuts it short.
			synchronized (this) {
				if (!disconnect)
					try {
						wait(1000 * 10);
					} catch (InterruptedException e) {
					}
			}

			// Refreshed so the next identification sends the controller's current client info.
			if (controller != null)
				clientInfo = controller.getClientInfoPacket();
		}

		Console
				.println("Connecting loop and socket thread ended gracefully "
						+ this);
	}

	private int connectIndex;

	private ReactorSSLTrustManager sslTrustManager = null;

	private boolean isWaitingOnSSLAcceptanceInput = false;

	@Override
	public boolean isConnecting() {

		if (isDisconnecting())
			return false;

		return isConnecting;
	}

	public boolean hasFailedDueToSSLCertificate() {
		if (sslTrustManager == null)
			return false;

		return sslTrustManager.didFail();
	}

	@Override
	public void denySSLCertificate() {
		isWaitingOnSSLAcceptanceInput = false;
		if (controller != null) {
			controller.connectFailed();
		}
	}

	@Override
	public void acceptSSLCertificate() {
		// This thread has already stopped its loop, because doConnect set disconnect, so
		// reconnecting goes through the controller with the same URLs and client info.
		isWaitingOnSSLAcceptanceInput = false;
		// failed due to SSL certificate, which user typically have accepted
		// so try to reconnect:

		if (controller != null)
			controller.startConnectionThread(connectionUrls, clientInfo);
	}

	private Socket streamConnection = null;

	private InputThread inputThread = null;

	/**
	 * Returns true only once currentConnection holds the open streams. Every failure, the
	 * WiFi-only rule included, lands in the catch. The catch reports connectFailed unless the
	 * certificate was rejected. In that case it shows the accept dialog with this object as
	 * listener, or reports the failure if the certificate was already denied, and it sets
	 * disconnect so run stops instead of retrying.
	 */
	public boolean doConnect(String url) {

		try {
			// Disallow connection if configured on wifi only.
			if (controller.isWifiOnlySet()
					&& controller.isConnectedToWifi() == false) {
				controller.hasFailedOnWifiConnection = true;
				throw new IOException("No WiFi connection");
			}

			Console.println("Connecting to " + url);

			currentUrl = url;

			controller.startConnect();

			String address = null;
			boolean usingSsl = false;
			if (url.startsWith("ssl://")) {
				address = url.replaceFirst("ssl://", "");
				usingSsl = true;
			} else {
				address = url.replaceFirst("socket://", "");
			}

			final String[] hostAndPort = address.split(":");

			Console.println("Address: " + hostAndPort[0]);
			Console.println("Port: " + hostAndPort[1]);

			// Initializing ssl socket factory
			if(usingSsl) {
				SSLContext sc = SSLContext.getInstance("TLS");

				sslTrustManager = controller.getSecurityHandler()
						.getTrustManager();

				   sslTrustManager.setServerHost(hostAndPort[0]);
				
				// Null key managers and SecureRandom let the installed providers supply their
				// defaults, so only the trust decision is replaced.
				sc.init(null, new TrustManager[] { sslTrustManager }, null);

				// Created unconnected, so the connect below can apply the configured connect
				// timeout.
				final SSLSocket sslSocket = (SSLSocket) sc.getSocketFactory()
						.createSocket();

				sslSocket.setSendBufferSize(50 * 10000);

				streamConnection = sslSocket;

				Console.println("SSL Socket created");
			}
			else
				streamConnection = new Socket();
			// With a nonzero read timeout, a read blocked too long throws in the input thread, and
			// that ends the session.
			streamConnection.setSoTimeout(controller.getReactorConfig()
					.getSocketReadTimeout());
			streamConnection.setKeepAlive(true);

			// Connects on a helper thread while this thread polls once a second. A failure in the
			// helper nulls streamConnection, which ends the poll early.
			Thread connectionThread = new Thread() {
				@Override
				public void run() {
					try {
						streamConnection
								.connect(
										new InetSocketAddress(
												hostAndPort[0],
												Integer.parseInt(hostAndPort[1])),
										controller.getReactorConfig()
												.getSocketConnectTimeout());

					} catch (NumberFormatException e) {
						streamConnection = null;
						e.printStackTrace();
					} catch (IOException e) {						
						streamConnection = null;
						e.printStackTrace();
					} catch (NullPointerException e) {
						streamConnection = null;
						e.printStackTrace();
					}
				}

			};
			connectionThread.start();

			// Counts seconds waited. With a 5000 ms connect timeout the loop sleeps at most five
			// times, and if the socket is still unconnected the counter reaches 6, which exceeds
			// 5, so the attempt is dropped.
			int waitTimeount = 1;
			while (streamConnection != null && !streamConnection.isConnected()
					&& waitTimeount <= controller.getReactorConfig()
							.getSocketConnectTimeout() / 1000) {
				waitTimeount++;
				try {
					Console.println("Waiting for connection...");
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

			}
			if (waitTimeount > (controller.getReactorConfig()
					.getSocketConnectTimeout() / 1000))
				streamConnection = null;

			if (streamConnection == null)
				throw new IOException("No connection");

			// A disconnect that arrived during connecting closes the new socket instead of
			// starting a session, and it does not report a failure.
			if (disconnect) {
				streamConnection.close();
				streamConnection = null;
				isConnecting = false;
				return false;
			}

			currentConnection = new ReactorConnection();
			currentConnection.inStream = streamConnection.getInputStream();
			currentConnection.outStream = streamConnection.getOutputStream();

			isConnecting = false;

			return true;

		} catch (Exception e) {
			currentConnection = null;
			Console.println("Conn failed", e);
			if (controller != null && !hasFailedDueToSSLCertificate())
				controller.connectFailed();

			if (streamConnection != null) {
				try {
					streamConnection.close();
				} catch (IOException e1) {
				}
			}
			streamConnection = null;
			isConnecting = false;

			if (hasFailedDueToSSLCertificate()) {
				Console.println("failed due to invalid SSL cert: "
						+ ReactorSecurityHandler
								.getThumbPrint(sslTrustManager
										.getLeafCertificate()));
				if (!controller.getSecurityHandler().isCertificateDenied(
						sslTrustManager.getLeafCertificate())) {
					isWaitingOnSSLAcceptanceInput = true;
					sslTrustManager.showCertificateAcceptDialogs(controller,
							this);
				} else
					controller.connectFailed();
				// Stops the retry loop, so the only new attempt comes through
				// acceptSSLCertificate.
				disconnect = true;
			}

			return false;
		}
	}

	/**
	 * Owns the write side of one session. It starts an InputThread on the same streams, sends
	 * identification first, then repeatedly writes every queued packet, flushes once, and removes
	 * and signals those packets. It returns once closed is set by the input thread, by disconnect
	 * or by a write exception. Its finally clears both connection fields, so isConnected turns
	 * false.
	 */
	@Override
	public void handleConnection() {

		try {

			closed = false;
			controller.connectSuccess();

			inputThread = new InputThread();
			inputThread.start();

			Console.println("Starting handling network output on thread "
					+ this);
			// Runs before any queued packet is written, so identification is the first output of
			// each session.
			currentConnection.doIdentification(clientInfo);

			while (!closed) {

				ReactorPacket pp = peekPacket(0);

				int n = 0;
				Vector<ReactorPacket> sentPackets = new Vector<ReactorPacket>();

				// Packets are peeked, not removed, so a write failure leaves them queued for the
				// next connection. They are removed only after flushOutput succeeds. A packet queued
				// at the front meanwhile shifts the rest, so the walk stops at one already written.
				while (pp != null && !sentPackets.contains(pp)) {
					currentConnection.doOutput(compressPacket(pp));
					// Adds getLength() plus 6 for each packet, taken from the uncompressed packet
					// even when compression replaced it.
					outgoingByteCount += pp.getLength() + 6;
					sentPackets.addElement(pp);
					n++;
					pp = peekPacket(n);
				}

				currentConnection.flushOutput();

				// Removes exactly the packets that were sent, so a packet queued at the front
				// while writing stays queued.
				while (n > 0) {
					n--;

					ReactorPacket sent = sentPackets.elementAt(n);
					packetQueue.removeElement(sent);

					// Wakes threads waiting on the packet object, with isHandled set once the
					// flush has succeeded.
					synchronized (sent) {
						if (sent != null) {
							sent.isHandled = true;
							sent.notifyAll();
						}
					}

				}

				// Sleeps until queuePacket, disconnect or the input thread's exit calls notifyAll,
				// or ten seconds pass. queuePacket also locks this object, so a packet queued just
				// before this check can't be missed.
				synchronized (this) {
					if (!hasPackets() && !closed) {
						try {
							wait(1000 * 10);
						} catch (InterruptedException e) {
						}
					}
				}

			}

		} catch (Throwable t) {
			Console.println("Output thread " + this + " exited with exception", t);
		} finally {
			closed = true;
			if (streamConnection != null) {
				try {
					streamConnection.close();
				} catch (IOException e) {
				}
			}
			currentConnection = null;
			streamConnection = null;
		}

		Console.println("Socket output loop  " + this + " ended");

	}

	boolean readingPacketPayload = false;
	/**
	 * The writer reads it only through peekPacket, and setPacketQueue can swap in another Vector,
	 * so the writer reads whichever queue is current.
	 */
	private Vector<ReactorPacket> packetQueue = new Vector<ReactorPacket>();
	private ReactorConnection currentConnection;

	public void sendPacket(ReactorPacket pp) {
		sendPacket(pp, false);
	}

	/**
	 * Returns the packet unchanged when compression is off, which is always the case when Zstd
	 * isn't loaded, and otherwise lets ZstdCompressedPacket decide whether to wrap it.
	 */
	public ReactorPacket compressPacket(ReactorPacket packet) {
        if(isCompressionOn) {
        	return ZstdCompressedPacket.maybeCompress(packet);
        }
        return packet;
	}
	
	/**
	 * While connected or connecting, every packet is queued, and important ones go to the front.
	 * Otherwise packetQueueMode decides whether to drop the packet, buffer it, or buffer it only
	 * when the packet itself reports isImportant.
	 */
	@Override
	public void sendPacket(ReactorPacket pp, boolean important) {

		if (isConnected() || isConnecting()) {
			queuePacket(pp, important);

		} else {
			if (ReactorController.packetQueueMode == "none")
				return;

			if (pp.isImportant() || ReactorController.packetQueueMode == "all") {
				Console
						.println("Buffering important packet of type "
								+ pp.getType());

				queuePacket(pp, important);
			} else {
				Console.println("No current connection, discarding outgoing packet "
								+ pp.getType());
			}
		}

	}

	/**
	 * Inserts and wakes the writer under the same lock that handleConnection waits on.
	 */
	private void queuePacket(ReactorPacket pp, boolean first) {
		synchronized (this) {
			putPacket(pp, first);
			notifyAll();
		}
	}

	/**
	 * With first set, the packet is inserted at index 0, ahead of packets queued earlier.
	 */
	private void putPacket(ReactorPacket pp, boolean first) {

		if (first)
			packetQueue.insertElementAt(pp, 0);
		else
			packetQueue.addElement(pp);
	}

	public boolean hasPackets() {
		return packetQueue.size() > 0;
	}

	/**
	 * Offset 0 is the head of the queue, and an offset at or past the size returns null.
	 */
	public ReactorPacket peekPacket(int offset) {
		synchronized (packetQueue) {
			if (packetQueue.size() > offset)
				return (ReactorPacket) packetQueue.elementAt(offset);
			else
				return null;
		}

	}

	/**
	 * Builds the JSON by concatenation. Type 5, length 100 and failcount 2 give {"type":
	 * 5,"length": 100,"failcount": 2}, and the exception's class name is added when one is given.
	 * The message then goes through the normal sendPacket path.
	 */
	public void sendPacketFailMessage(int type, int dataCount, int errorCount,
			Throwable npe) {

		String jsonmessage = "{";
		jsonmessage += "\"type\": " + type;
		jsonmessage += ",\"length\": " + dataCount;
		jsonmessage += ",\"failcount\": " + errorCount;

		if (npe != null) {
			jsonmessage += ",\"exception\": \"" + npe.getClass().getName()
					+ "\"";
		}
		jsonmessage += "}";

		sendPacket(new PropertyPacket("packetfail", jsonmessage));
	}

	@Override
	public boolean isConnected() {
		// Reports false once disconnect is set, even while a connection object still exists.
		if (isDisconnecting())
			return false;
		return currentConnection != null;
	}

	@Override
	public void disconnect() {

		Console.println("Disconnecting Socket Thread!");
		synchronized (this) {
			disconnect = true;
			closed = true;
			notifyAll();
			closeCurrentConnection();
			controller = null;
		}
	}

	/**
	 * Each close sits in its own try, so a missing connection (caught as a Throwable) or a failing
	 * stream doesn't stop the other closes.
	 */
	public void closeCurrentConnection() {
		closed = true;

		Console.println("Closing socket stream");

		try {
			currentConnection.inStream.close();
		} catch (Throwable e) {
		}
		try {
			currentConnection.outStream.close();
		} catch (Throwable e) {
		}
		try {
			streamConnection.close();
		} catch (Throwable t) {
		}

		Console.println("Socket stream closed");
	}

	/**
	 * Waits on this object until timeout ms have passed. Early wake-ups only recompute the
	 * remaining time, and the wait stops early on disconnect or interrupt. If connected at that
	 * point, it then waits until disconnect is set. Either way it calls disconnect and returns
	 * true only when no connection existed after the first wait.
	 */
	public synchronized boolean waitForConnection(long timeout) {
		long startTime = System.currentTimeMillis();
		long currentTimeout = timeout;

		while (currentTimeout > 0) {
			try {
				if (disconnect)
					break;
				wait(currentTimeout);
				currentTimeout = timeout
						- (System.currentTimeMillis() - startTime);
			} catch (InterruptedException e) {
				break;
			}
		}

		boolean connected = isConnected();
		while (connected && !disconnect) {
			try {
				wait(100000);
			} catch (InterruptedException e) {
			}
		}
		disconnect();

		return !connected;
	}

	/**
	 * Counts header and payload bytes, skipped payloads included.
	 */
	int incomingByteCount = 0;

	@Override
	public void getNetstat() {
		Console.println("Connected to " + currentUrl);
		Console.println("Output " + outgoingByteCount);
		Console.println("Input " + incomingByteCount);
	}

	int outgoingByteCount = 0;

	/**
	 * Stays false when Zstd isn't loaded, whatever setCompression is given.
	 */
	private boolean isCompressionOn = ZstdHelper.isLoaded();

	// Loopback addresses are rewritten to 10.0.2.2 (the host as seen from an emulator).
	public static String checkForLocalhost(String url) {
		return ReactorController.replaceStr(
				ReactorController.replaceStr(url, "//localhost", "//10.0.2.2"),
				"//127.0.0.1", "//10.0.2.2");
	}

	public void setCompression(boolean b) {
		isCompressionOn = ZstdHelper.isLoaded()  && b;
	}
	
	public class InputThread extends Thread {

		@Override
		public void run() {

			try {
				inputLoop();

			} catch (Throwable t) {
				Console.println("exception on conn input thread " + this, t);
			}

			Console.println("Socket input thread " + this + " died");

			closed = true;
			synchronized (SocketThread.this) {
				SocketThread.this.notifyAll();
			}
		}

		/**
		 * Reads each packet as a fixed-size header followed by size payload bytes. It stops when
		 * closed is set, after 10 consecutive parse failures, on an out-of-range size, or once the
		 * controller is gone. A read error or timeout propagates out to run.
		 */
		public void inputLoop() throws IOException {

			Console.println("Starting handling network input on thread "
					+ this);

			int errorCount = 0;

			while (!closed && errorCount < 10) {

				// currentConnection is read every round because the writer sets and clears it, and
				// while it is absent the loop polls every 500 ms.
				InputStream inStream = currentConnection != null ? currentConnection.inStream
						: null;

				if (inStream == null) {
					synchronized (this) {

						try {
							wait(500);
						} catch (InterruptedException e) {
						}

						continue;
					}
				}

				// A new DataInputStream wraps the same stream each round, and because it holds no
				// buffer of its own, no bytes are lost between rounds.
				DataInputStream dataInputStream = new DataInputStream(inStream);

				int headerSize = ReactorPacket.getHeaderSize();

				byte[] headerBuffer = new byte[headerSize];

				dataInputStream.readFully(headerBuffer);

				if (closed)
					break;

				incomingByteCount += headerBuffer.length;

				int type = ReactorPacket.getPacketTypeFromHeader(headerBuffer);
				int size = ReactorPacket.getPacketSizeFromHeader(headerBuffer);

				// Negative or oversized lengths are rejected before allocating, and the session
				// ends.
				if (size < 0
						|| size > controller.getReactorConfig()
								.getMaxPacketSize()) {
					Console.println("Invalid packet length: " + size
							+ ", disconnecting connection");
					closed = true;
					break;
				}

				byte[] packetBuffer = null;
				Throwable npe = null;
				// If allocation fails, the failure is reported to the server and the payload is
				// skipped below, so the stream stays aligned to the next header.
				try {

					packetBuffer = new byte[size];
				} catch (Throwable e) {
					sendPacketFailMessage(type, size, errorCount, e);

					Console.println("Could not allocate packet buffer for packet with "
							+ type + " and length " + size, e);
				}
				readingPacketPayload = true;

				if (packetBuffer != null) {

					dataInputStream.readFully(packetBuffer);

					incomingByteCount += packetBuffer.length;

					readingPacketPayload = false;

					if (closed)
						break;

					ReactorPacket packet = null;

					try {

						DataInputStream din = new DataInputStream(
								new ByteArrayInputStream(packetBuffer));

						packet = ReactorPacket.parsePacket(din, packetBuffer,
								type, size);

					} catch (Throwable _t) {
						npe = _t;
					}
					if (npe == null) {

						if (packet != null) {
							errorCount = 0;

							try {

								if (controller != null) {
									controller.packetArrived(packet);
								} else {
									// controller was dropped by disconnect(), stop reading
									readingPacketPayload = false;
									return;
								}

							} catch (Throwable e) {

								// Handler failures reset errorCount too, so only parse failures
								// count toward the limit of 10.
								errorCount = 0;

								try {
									Console.println("Could not handle packet "
											+ type + ", length=" + size, e);
								} catch (Throwable e1) {
									npe = e1;
								}

							}
						}

					}
					readingPacketPayload = false;
				} else {
					// skip
					int skipped = 0;

					// skipBytes may skip fewer bytes than asked, so the loop repeats until size
					// bytes are consumed.
					while (skipped < size) {
						skipped += dataInputStream.skipBytes(size - skipped);

					}

					incomingByteCount += skipped;
				}

				// Each parse failure increments errorCount, and ten in a row end the loop. A valid
				// packet between failures resets the count to 0.
				if (npe != null) {
					errorCount++;
					try {
						sendPacketFailMessage(type, size, errorCount, npe);
						Console.println("Could not parse packet " + type
								+ " with length " + size, npe);
					} finally {
						readingPacketPayload = false;
					}
				}
			}
		}
	}

	@Override
	public ClientInfoPacket getClientInfoPacket() {
		return clientInfo;
	}

	@Override
	public String getCurrentUrl() {
		return currentUrl;
	}

	@Override
	public int getIncomingCount() {
		return incomingByteCount;
	}

	@Override
	public int getOutgoingCount() {
		return outgoingByteCount;
	}

	@Override
	public int getProtocolOverheadCount() {
		return 0;
	}

	@Override
	public String[] getUrls() {
		return connectionUrls;
	}

	public boolean isCompression() {
		return isCompressionOn;
	}

	@Override
	public boolean isDisconnecting() {
		return disconnect;
	}

	@Override
	public boolean isInputInProgress() {
		return readingPacketPayload;
	}

	@Override
	public boolean isWaitingOnSSLAcceptanceInput() {
		return isWaitingOnSSLAcceptanceInput;
	}

	@Override
	public void setPacketQueue(Vector packetQueue) {
		this.packetQueue = packetQueue;
	}

}
