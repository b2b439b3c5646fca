/*
 * Declares the operations a connection to the server provides: starting and stopping its
 * communication thread, sending packets, reporting connection state and traffic counts, and
 * supplying the client info packet used for identification.
 */
package com.dorvovik.net;

import java.util.Vector;

public interface ReactorConnector {

	
	/**
	 * This method (re) starts the thread used for communicating with Reactor server
	 */
	public void startThread();
	
	public void disconnect();
	
	public String[] getUrls();
	
	public String getCurrentUrl();
	
	public boolean isInputInProgress();
	
	public boolean isWaitingOnSSLAcceptanceInput();
	
	public void getNetstat();
	
	public void handleConnection();
	
	public void sendPacket(ReactorPacket packet, boolean sendFailureException);
	
	public boolean isConnecting();
	
	public boolean isConnected();
	
	public boolean isDisconnecting();
	
	public int getOutgoingCount();
	
	public int getIncomingCount();

	public int getProtocolOverheadCount();
	
	public ClientInfoPacket getClientInfoPacket();
	
	/**
	 * Takes a raw Vector, so the element type is not checked at compile time.
	 */
	public void setPacketQueue(Vector packetQueue);
	
}
