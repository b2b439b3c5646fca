/*
 * Downloads one resource over HTTP on a background thread, then reports the outcome through
 * targets of the owning section. The request URL is the base URL plus the resource id. The request
 * carries the client properties as a JSON header, and also an If-Modified-Since header when the
 * controller already holds a timestamp for the resource. A 304 response, or a 200 response with a
 * non-empty body, produces a ResourcePacket for the controller and then runs the success target on
 * the UI thread. Other statuses, empty bodies and exceptions run the fail target. A section must
 * be set before startRequest, because both the cached timestamp and the target calls go through
 * it.
 */
package com.dorvovik;

import com.dorvovik.net.ClientInfoPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.ResourcePacket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactorHTTPResourceRequest {
	
	/**
	 * Section whose controller receives the packets and whose targets are invoked; it stays null
	 * until setSection is called.
	 */
	private ReactorSection sourceSection	= null;
	
	private String				requestURL;
	private String				resourceId;
	/**
	 * Target names invoked on the section after the request; a null name means no callback for
	 * that outcome.
	 */
	private String				successTarget	= null;
	private String				failTarget		= null;
	
	
	public ReactorHTTPResourceRequest(String url, String resource){
		requestURL = url;
		this.resourceId = resource;
	}
	
	
	
	
	
	/**
	 * Only PropertyPacket entries become JSON pairs; other nested packets are skipped. A repeated
	 * name overwrites the earlier value, and a pair that JSONObject rejects is dropped so the
	 * header is still sent.
	 */
	public String getClientPropertiesJSONString(){
		JSONObject obj = new JSONObject();

		ClientInfoPacket packet = Re4ctorApplication.currentApp.getClientInfoPacket();
		ReactorPacket[] props = packet.getNestedPackets();
		for (int i = 0; i < props.length; i++) {
			if(props[i] instanceof PropertyPacket){
				PropertyPacket pp = (PropertyPacket) props[i];
				try {
					obj.put(pp.getPropertyName(), pp.getPropertyValue());
				} catch (JSONException e) { }
			}
		}

		return obj.toString();
	}
	
	
	/**
	 * A result greater than zero makes doRequest send a conditional request; any other value leads
	 * to an unconditional download.
	 */
	private long getResourceLastModified(){
		ReactorController reactor = getSection().getReactorController();
		return reactor.getResource(resourceId, true, true).getLastModified();
	}
	
	private void resourceDownloaded( ResourcePacket packet){
		
		ReactorController reactor = getSection().getReactorController();
		reactor.resourceArrived(packet);
	}
	
	
	public void startRequest(){
		
		// Network I/O runs off the caller's thread; any exception escaping doRequest is logged and
		// routed to the fail target.
		new Thread(){
			public void run(){
				 
				try {
					doRequest();
				} catch (Exception e) {
					Console.println("Could not perform HTTP resource reqeust", e);
					invokeTarget(failTarget );
				}
				
			}
			
			/**
			 * Invokes the given target of the section on the UI thread.
			 * 
			 * @param target the target to invoke, ignored if null
			 */
			public void invokeTarget(final String target){
				if(target == null){
					return; 
				}
				ReactorController reactor = getSection().getReactorController();
				// Section targets run on the root activity's UI thread, and their exceptions are
				// logged there instead of escaping the Runnable.
				reactor.getRootActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							getSection().invokeTarget(target);
						}
						catch (Exception e) {
							Console.println("Could not invoke target", e);
						}
					}
				});
			}

			
			public void doRequest() throws Exception{
				
	    		
	    		// RFC 1123 style HTTP date, fixed to the US locale and GMT so the day, month and
	    		// zone names take the form HTTP expects. For example, 0 ms formats as "Thu, 01 Jan
	    		// 1970 00:00:00 GMT".
	    		SimpleDateFormat convtFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	    		convtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    		
				Console.println("Performing request " + requestURL + " for resource: " + resourceId);
				
				String reqUrl = requestURL;
				if(!reqUrl.endsWith("/"))
					reqUrl += "/";
				reqUrl += resourceId;
				
	            URL url			= new URL(reqUrl);
	            
	            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
	            
	            try {
	            	connection.setRequestProperty("Reactor-Client-Properties", getClientPropertiesJSONString());

	            	if(getResourceLastModified() > 0){
	                	String modTxt = convtFormat.format(getResourceLastModified());
	            		connection.setRequestProperty("If-Modified-Since", modTxt);
	            	}

	            	InputStream inputStream = null;
	            	
	            	// Leaving this labeled block with break reaches the fail-target call below it;
	            	// both success paths return from inside the block, so that call runs only
	            	// after a break.
	            	errorHandler :{
	                
		            	int statusCode = connection.getResponseCode();
		            	Console.println("Resource downloaded with response code " + statusCode );
		                
		                if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
		                	Console.println("HTTP resource not modified");
		    				// This packet carries no bytes, only the id and the server's
		    				// Last-Modified time, or -1 when the header is absent.
		    				long lastModified =  connection.getHeaderFieldDate( "Last-Modified", -1 );
		    				ResourcePacket resPackDummy = new ResourcePacket(resourceId, lastModified);
		    				resourceDownloaded(resPackDummy);
		                	invokeTarget(successTarget);
		                	return;
		                }
		                
		                if(statusCode != HttpURLConnection.HTTP_OK){
		                	break errorHandler;
		                }

		                ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
		                // The loop reads in chunks of up to 50000 bytes until end of stream, so
		                // the whole body is held in memory.
		                byte[] buf = new byte[50000];
		                inputStream = connection.getInputStream();
		                int len;
		                while ((len = inputStream.read(buf)) != -1) {
		                	byteArr.write(buf, 0, len);
		                }
		                
		                buf = byteArr.toByteArray();
		                // A 200 response with zero bytes counts as a failure.
		                if(buf.length == 0){
		                	Console.println("HTTP resource empty");
		                	break errorHandler;
		                }
		                
		                long lastModified =  connection.getHeaderFieldDate( "Last-Modified", -1 );
		                ResourcePacket resPack = new ResourcePacket(resourceId, buf, lastModified );
		                resourceDownloaded(resPack);
		                
		                invokeTarget(successTarget);
		                
		                return;
	            	}//errorHandler: block
	            	
	            	invokeTarget(failTarget);
	                
	            }
	            finally{
	                // Runs on every exit path, including the early returns and thrown exceptions.
	                connection.disconnect();
	            }
				
				
			}
		}.start();
		
		
	}






	public String getFailTarget() {
		return failTarget;
	}






	public String getRequestURL() {
		return requestURL;
	}






	public ReactorSection getSection() {
		return sourceSection;
	}






	public String getSuccessTarget() {
		return successTarget;
	}






	public void setFailTarget(String failTarget) {
		this.failTarget = failTarget;
	}






	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}






	public void setSection(ReactorSection section) {
		this.sourceSection = section;
	}






	public void setSuccessTarget(String successTarget) {
		this.successTarget = successTarget;
	}

}
