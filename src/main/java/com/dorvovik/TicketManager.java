/*
 * Fetches a ticket, made of a numeric id and a password, from the entrance URL. It stores the
 * ticket in persistent properties keyed by entrance URL and project, and reads it back from there.
 * For HTTPS it installs the security handler's trust manager and hostname verifier. When a request
 * fails because that trust manager rejected the certificate, and the certificate is not already
 * denied, it sets isWaitingForSSLInput and shows accept dialogs. Their callbacks clear the flag
 * and either report a failed connect or restart the connect. Reading a saved ticket also moves one
 * stored under the old unscoped keys to the scoped keys.
 */
package com.dorvovik;

import com.dorvovik.net.TicketPacket;
import com.dorvovik.secuity.CertificateAcceptListener;
import com.dorvovik.secuity.ReactorSSLTrustManager;
import com.dorvovik.secuity.ReactorSecurityHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class TicketManager {

	protected static final String TICKET_ID_ATTRIB = "REACTOR_TICKET_ID";
	protected static final String TICKET_PW_ATTRIB = "REACTOR_TICKET_PASS";
	/**
	 * Static, so it is shared by all instances and keeps the most recently installed trust
	 * manager, which the catch block inspects.
	 */
	private static ReactorSSLTrustManager sslTrustManager;
	
	public boolean isWaitingForSSLInput = false; 
	public boolean hasPendingTicketRequest = false;
	public boolean ticketRequestFailed = false;
	
	public TicketPacket doTicketRequest(final Re4ctorApplication app, final String entrance_url, final String gateway_url, final String project) throws Exception {
		URL jURL = new URL(entrance_url + "t/" + project);
		
		Console.println("doing ticket request to URL: " + jURL);
		URLConnection conn = jURL.openConnection();
		// Only the connect timeout is set, at 10 seconds; no read timeout is set.
		conn.setConnectTimeout(10000);
		if (conn instanceof HttpsURLConnection) {
			final HttpsURLConnection sconn = (HttpsURLConnection) conn;
			SSLContext sc = SSLContext.getInstance("TLS");
			TrustManager[] trustManagers = new TrustManager[]{ sslTrustManager = app.getController().getSecurityHandler().getTrustManager()};
			sc.init(null, trustManagers, null);
			sconn.setSSLSocketFactory(sc.getSocketFactory());
			sconn.setHostnameVerifier(sslTrustManager.getHostnameVerifier());
		}
		try {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(
							conn.getInputStream()));
			// The body's first line is the decimal id and its second is the password; a missing or
			// non-numeric id makes parseInt throw, which lands in the catch below.
			String idLine = in.readLine();
			String passLine = in.readLine();

			in.close();

			int ticketId = Integer.parseInt(idLine);
			String ticketPass = passLine;
			TicketPacket packet = new TicketPacket(ticketId, ticketPass);
			saveTicket(app.getStorageManager(), packet, entrance_url, project);
			return packet;
		}
		catch (Exception e) {
			// didFail separates certificate rejection from other errors, and only that case
			// prompts the user.
			if ( sslTrustManager != null && sslTrustManager.didFail() ) {
				Console.println("failed due to invalid SSL cert: " + ReactorSecurityHandler.getThumbPrint(sslTrustManager.getLeafCertificate()));
				if ( !app.getController().getSecurityHandler().isCertificateDenied(sslTrustManager.getLeafCertificate()) ) {
					isWaitingForSSLInput = true;
					sslTrustManager.showCertificateAcceptDialogs(app.getController(), new CertificateAcceptListener() {
						public void denySSLCertificate() {
							isWaitingForSSLInput = false;
							app.getController().connectFailed();
						}
						public void acceptSSLCertificate() {
							isWaitingForSSLInput = false;
							app.continueConnect(entrance_url, gateway_url, project);							
						}
					});
				}
			}
			// Rethrown even when the dialogs are shown, so the caller sees this attempt fail; a
			// retry comes only through acceptSSLCertificate.
			throw( e );
		}
	}
	
	public static void saveTicket(StorageManager storageManager, TicketPacket packet, String entrance_url, String project) {
		if ( entrance_url == null || project == null || entrance_url.equals("") || project.equals("") ) {
			Console.println("SHOULD NOT BE HERE");
		}
		if ( storageManager != null ) {
			// Keys take the form "<entrance_url>/<project>/REACTOR_TICKET_ID"; the id is stored
			// with the flag false and the password with true.
			storageManager.setPersistentProperty(entrance_url + "/" + project + "/" + TICKET_ID_ATTRIB, Integer.toString(packet.ticketId), false);
			storageManager.setPersistentProperty(entrance_url + "/" + project + "/" + TICKET_PW_ATTRIB, packet.ticketPass, true);
		}
	}
	
	public static void clearTicket(StorageManager storageManager, String entrance_url, String project) {
		if ( storageManager != null ) {
			storageManager.removePersistentProperty(entrance_url + "/" + project + "/" + TICKET_ID_ATTRIB);
			storageManager.removePersistentProperty(entrance_url + "/" + project + "/" + TICKET_PW_ATTRIB);
		}
	}
	
	public static TicketPacket getSavedTicket(StorageManager manager, String entrance_url, String project) {
		String id = manager.getPersistentProperty(entrance_url + "/" + project + "/" + TICKET_ID_ATTRIB);
		String pass = manager.getPersistentProperty(entrance_url + "/" + project + "/" + TICKET_PW_ATTRIB);
		
		// migrate a ticket stored under the old, unscoped keys
		if ( (id == null || pass == null) && Re4ctorApplication.currentApp.getRe4ctorConfig().getEntranceURL().equals(entrance_url) ) {
			id = manager.getPersistentProperty(TICKET_ID_ATTRIB);
			pass = manager.getPersistentProperty(TICKET_PW_ATTRIB);
			if ( id != null && pass != null  ) {
				TicketManager.saveTicket(manager, new TicketPacket(Integer.parseInt(id), pass), entrance_url, project);
				manager.removePersistentProperty(TICKET_ID_ATTRIB);
				manager.removePersistentProperty(TICKET_PW_ATTRIB);
			}
		}
		
		if ( id == null || pass == null )
			return null;
		Console.println("Found saved ticket: " + id);
		return new TicketPacket(Integer.parseInt(id), pass);
	}
	
	/**
	 * Only reads storage: the result is null when there is no storage manager or no saved ticket,
	 * and no request is made here.
	 */
	public static TicketPacket getTicket(Re4ctorApplication app, String entrance_url, String gateway_url, String project) throws Exception {
		TicketPacket packet = null;
		if ( app.getStorageManager() != null ) {
			packet = getSavedTicket(app.getStorageManager(), entrance_url, project);
			if ( packet != null )
				return packet;
		}
		return null;
	}
}
