/*
 * Sends submitData as a UTF-8 form POST to requestURL on a new background thread, then runs a
 * target on the UI thread of the source view controller. The setters must be called before
 * startRequest. A 200 JSON response that has a "target" field selects that target; any other 200
 * response selects successTarget. A non-200 status or an exception selects failTarget.
 */
package com.dorvovik;

import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ReactorHTTPRequest {

  private String requestURL;
  private String failTarget;
  private String submitData;
  private String successTarget;
  private Re4ctorViewController sourceViewController;

  public ReactorHTTPRequest(String requestURL) {
    this.requestURL = requestURL;    
  }

  /**
   * Each call starts its own thread, so calling it twice sends the request twice.
   */
  public void startRequest() {
    Thread t = new Thread() {
      @Override
      public void run() {
        try {
          doRequest();
        } catch (Exception e) {
          Console.println("Could not perform HTTP reqeust", e);
          invokeTarget(failTarget);
        }
      }

      // A null target is skipped. The target is reached through sourceViewController, which
      // therefore must be set before the request completes.
      public void invokeTarget(final String target) {
        if (target==null) return;
        
       sourceViewController.getSection().getReactorController().getRootActivity().runOnUiThread(new Runnable() {          
         @Override
         public void run() {
           try {
             sourceViewController.invokeTarget(target);
           } catch (Exception e) {
             Console.println("Could not invoke target", e);
           }
         }
       });
      }

      // Getting the response code completes the send, so the body must be written and flushed
      // before it.
      public void doRequest() throws Exception {
        Console.println("Performing request " +requestURL+ " with data: " + submitData);

        URL url = new URL(requestURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
          conn.setDoOutput(true);
          // A value of 0 selects the default chunk size, so the body streams without a
          // Content-Length header.
          conn.setChunkedStreamingMode(0);
          conn.setRequestProperty(
              "Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

          BufferedWriter out = new BufferedWriter(
                  new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

          out.write(submitData);
          out.flush();

          int responseCode = conn.getResponseCode();
          if (responseCode==HttpURLConnection.HTTP_OK) {
            String contentType = conn.getHeaderField("Content-Type");

            // Only JSON responses are read; any other 200 response goes straight to successTarget.
            if (contentType.startsWith("application/json")) {    
              StringBuffer sb = new StringBuffer();
              byte[] buffer = new byte[5000];

              InputStream is = conn.getInputStream();
              while (true) {
                int read = is.read(buffer);
                if (read==-1) break;
                sb.append(new String(buffer, 0, read, "UTF-8"));
              }
              String msg = sb.toString();
              Console.println("msg: " + msg);
              JSONObject json = new JSONObject(msg);
              // optString yields null when "target" is absent, so the success target is used.
              String target = json.optString("target", null);
              if (target!=null) {
                invokeTarget(target);
                return;
              }
            }
            invokeTarget(successTarget);
          } else {
            invokeTarget(failTarget);
          }
        } finally {
          // Disconnects on every path, including early returns and exceptions.
          conn.disconnect();
        }
      }
    };
    t.start();
  }

  public String getFailTarget()	{
    return failTarget;
  }

  public String getRequestURL()	{
    return requestURL;
  }

  public Re4ctorViewController getSourceViewController() {
    return sourceViewController;
  }

  public String getSubmitData() {
    return submitData;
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

  public void setSourceViewController(Re4ctorViewController sourceViewController) {
    this.sourceViewController = sourceViewController;
  }

  public void setSubmitData(String submitData) {
    this.submitData = submitData;
  }

  public void setSuccessTarget(String successTarget) {
    this.successTarget = successTarget;
  }
}
