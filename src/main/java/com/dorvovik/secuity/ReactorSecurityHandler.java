/*
 * Builds the TLS trust setup for the app and keeps the user's decisions about server certificates.
 * getSSLContext wraps a ReactorSSLTrustManager that receives this handler and a keystore loaded
 * once from the app assets, so certificate checks can use both the bundled keystore and the
 * decisions held here. Certificates are keyed by their SHA-1 thumbprint. Accepted ones are written
 * to a JSON file in private app storage and reloaded by the constructor, while denied ones live
 * only in memory. The static builders produce the themed dialogs that ask the user about an
 * untrusted or unknown certificate.
 */
package com.dorvovik.secuity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.ReactorButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The security handler has methods for getting the  Trustmanager and SSLContext
 */
public class ReactorSecurityHandler {
	/**
	 * Contains the keystore 
	 */
	private KeyStore bundledKeystore=null;
	/**
	 * If true we have already tried loading the keystore from this bundle
	 */
	private boolean bundleChecked=false;
	/**
	 * Starts as an empty config. setConfig must run before the first getBundledKeystore call,
	 * because the keystore name, type and password are read only on that first attempt.
	 */
	private Re4ctorConfig re4ctorConfig=new Re4ctorConfig("","");
	/**
	 * Associate the keystore file name with this key 
	 */
	public static final String APP_PROPERTY_BUNDLED_CERT_KEYSTORE_FILE_NAME="security-bundled-cert-keystore-file-name";
	/**
	 * Associate the keystore password with this key
	 */
	public static final String APP_PROPERTY_BUNDLED_CERT_KEYSTORE_PASSWORD="security-bundled-cert-keystore-password";
	/**
	 * Associate the keystore type BKS, JKS or something else
	 */
	public static final String APP_PROPERTY_BUNDLED_CERT_KEYSTORE_TYPE="security-bundled-cert-keystore-type";
	/**
	 * Thumbprints the user refused. They are never persisted, so they are lost when the handler is
	 * recreated or when resetDeniedCertificates runs.
	 */
	private HashSet<String> deniedCertificates=new HashSet<String>();
	/**
	 * Persisted state, shaped as {"certs": {thumbprint: {"user_accepted": true}}}.
	 * loadCertificateInfo replaces it wholesale and saveCertificateInfo writes it whole.
	 */
	private JSONObject sslInfo=new JSONObject();
	public ReactorSecurityHandler() {
		
		loadCertificateInfo();
	}
	/**
	 * On first use this creates an empty certs object and attaches it to sslInfo. Entries later
	 * put into the returned object are therefore part of sslInfo and reach the file on the next
	 * save.
	 */
	public JSONObject getCertificatesJSON() {
		
		JSONObject certs=sslInfo.optJSONObject("certs");
		if (certs==null) {
			certs=new JSONObject();
			try {
				sslInfo.put("certs", certs);
			} catch (JSONException e) { }
		}
		return certs;
	}
	
	
	public File getSSLInfoFile() {
		
		// Mode 0 is Context.MODE_PRIVATE. getDir creates the directory when needed, and the mkdirs
		// check is a second guard.
		File rootDir=Re4ctorApplication.currentApp.getDir("sslinfo", 0);
		if (!rootDir.exists()) rootDir.mkdirs();
		return new File(rootDir,"sslinfo.json");
	}
	public void loadCertificateInfo() {
		
		File sslFile=getSSLInfoFile();
		// A missing file means no certificate has been accepted yet, so sslInfo stays the empty
		// object.
		if (!sslFile.exists()) return;
		try {
			FileInputStream fis=new FileInputStream(sslFile);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte[] arr=new byte[50000];
			int len;
			// Reads until read returns -1 and gathers the whole file before decoding, so multibyte
			// UTF-8 characters are never split across buffer chunks.
			while((len=fis.read(arr))>=0) {
				baos.write(arr,0,len);
			}
			fis.close();
			sslInfo=new JSONObject(new String(baos.toByteArray(),"UTF-8"));
		}
		catch (Exception e) {
			// A read or parse failure keeps the previous sslInfo unchanged.
			e.printStackTrace();
		}
	}
	public void saveCertificateInfo() {
		
		try {
			// Each save overwrites the file with the full current JSON. Failures are only printed,
			// so the in-memory state can be ahead of the file.
			FileOutputStream fos=new FileOutputStream(getSSLInfoFile());
			fos.write(sslInfo.toString().getBytes("UTF-8"));
			fos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void denyCertificate(X509Certificate cert) {
		
		String thumbprint=getThumbPrint(cert);
		deniedCertificates.add(thumbprint);
	}
	public boolean isCertificateDenied(X509Certificate cert) {
		
		return deniedCertificates.contains(getThumbPrint(cert));
	}
	public void resetDeniedCertificates() {
		
		deniedCertificates.clear();
	}
	/**
	 * Returns the asset keystore, or null. Only the first call attempts the load, because
	 * bundleChecked is set before trying. A missing asset or a wrong password therefore gives null
	 * on every later call, with no retry.
	 */
	public KeyStore getBundledKeystore() {
		
		if (bundledKeystore==null && !bundleChecked) {
			bundleChecked=true;
			try {
				AssetManager assetManager=Re4ctorApplication.currentApp.getAssets();
				// These defaults apply when the config has no entry: the file sslcert.bks in the
				// assets, with type BKS.
				String fileName=re4ctorConfig.getProperty(APP_PROPERTY_BUNDLED_CERT_KEYSTORE_FILE_NAME, "sslcert.bks");
				String keystoreType=re4ctorConfig.getProperty(APP_PROPERTY_BUNDLED_CERT_KEYSTORE_TYPE, "BKS");
				String password=re4ctorConfig.getProperty(APP_PROPERTY_BUNDLED_CERT_KEYSTORE_PASSWORD, "KEYSTORE_PASSWORD_PLACEHOLDER");
				
				
	            InputStream keyInput = assetManager.open(fileName);
	            KeyStore ks=KeyStore.getInstance(keystoreType);
	            // KeyStore.load reads the entries and checks the password. Any failure here leaves
	            // bundledKeystore null.
	            ks.load(keyInput, password.toCharArray());
	            bundledKeystore=ks;
			}
			catch (Exception e) {
			}
		}
		return bundledKeystore;
		
	}
	/**
	 * Each call builds a fresh trust manager bound to this handler, so all of them share one deny
	 * set and one accepted-certificate map.
	 */
	public synchronized ReactorSSLTrustManager getTrustManager() throws Exception {
		return new ReactorSSLTrustManager(this,getBundledKeystore());
	}
	public synchronized TrustManager[] getTrustManagers() throws Exception {
		return new TrustManager[] { getTrustManager() };
	}
	public synchronized SSLContext getSSLContext() throws Exception {
		SSLContext sslContext=SSLContext.getInstance("TLS");
		// No key managers are given, so no client certificate is offered. The null random source
		// lets the provider pick its default.
		sslContext.init(null,getTrustManagers(),null);
		return sslContext;
	}
	/**
	 * Returns the SHA-1 of the DER-encoded certificate as spaced lowercase hex. This string is the
	 * key used by both the deny set and the certs JSON.
	 */
	public static String getThumbPrint(X509Certificate cert) {
		try {
			MessageDigest digest=MessageDigest.getInstance("SHA-1");
			digest.update(cert.getEncoded());
			return hexify(digest.digest());
		}
		
		catch (Exception e) {
			Console.println("Could not get thumbprint for cert",e);
			// Every certificate whose encoding fails gets this same string, so they all share one
			// entry in the deny set and in the accepted map.
			return "Unknown cert";
		}
	}
    /**
     * Formats each byte as two lowercase hex digits, separated by single spaces. For example,
     * {0x0a, 0xff} gives "0a ff", and a 20-byte SHA-1 gives 59 characters.
     */
    public static String hexify (byte[] bytes) {
	    char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
	                         '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	    StringBuffer buf = new StringBuffer(bytes.length * 2);
	    for (int i=0; i < bytes.length; i++) {
	    	if (buf.length()>0) {
	    		buf.append(" ");
	    	}
	        // Masking before the shift keeps the index in 0..15 even for negative bytes. Byte 0xAB
	        // is -85: & 0xf0 gives 0xA0 and >> 4 gives 10, so 'a'; then & 0x0f gives 11, so 'b'.
	        buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
	        buf.append(hexDigits[bytes[i] & 0x0f]);
	        
	    }

	    return buf.toString();
    }
    /**
     * Builds, but does not show, the dialog for a connection that failed verification. The
     * caller's listeners decide what Abort, Continue anyway and cancelling do.
     */
    public static AlertDialog createAlertDialogForUntrustedCertificate(ReactorController controller,DialogInterface.OnCancelListener cancelListener,DialogInterface.OnClickListener denyListener, DialogInterface.OnClickListener acceptListener) {
		AlertDialog.Builder dialog=new AlertDialog.Builder(controller.getRootActivity());
		dialog.setTitle("Untrusted connection");

		dialog.setMessage("The identity of the app server can't be verified. This error could mean that someone is trying to impersonate the server, and you shouldn't continue. If you abort the app will not have internet access.");
		// The dialog is cancelable, so dismissing it with back runs cancelListener rather than
		// either button listener.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		dialog.setNegativeButton("Abort", denyListener);
		dialog.setPositiveButton("Continue anyway", acceptListener);
        AlertDialog ald=dialog.create();
        ReactorButton.applyTheme(ald);
        return ald;
    }
	public static String getDescriptionForCertificate(X509Certificate cert) {
		StringBuffer description=new StringBuffer();
		description.append("SHA1 Fingerprint: "+ getThumbPrint(cert));
		return description.toString();
	}
    
    /**
     * Same structure as the untrusted-connection dialog, with the certificate fingerprint as the
     * message and Deny and Accept buttons.
     */
    public static AlertDialog createAlertDialogForAcceptingCertificate(ReactorController controller,X509Certificate cert,DialogInterface.OnCancelListener cancelListener,DialogInterface.OnClickListener denyListener, DialogInterface.OnClickListener acceptListener) {
		AlertDialog.Builder dialog=new AlertDialog.Builder(controller.getRootActivity());
		dialog.setTitle("Accept certificate?");
		String description=ReactorSecurityHandler.getDescriptionForCertificate(cert);
		dialog.setMessage(description);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		dialog.setNegativeButton("Deny", denyListener);
		dialog.setPositiveButton("Accept", acceptListener);
        AlertDialog ald=dialog.create();
        ReactorButton.applyTheme(ald);
        return ald;
    }

	/**
	 * Marks the thumbprint's entry as user_accepted, creating the entry if absent, then saves the
	 * whole file. The save runs even when the JSON update failed.
	 */
	public void acceptCertificate(X509Certificate cert) {
		try {
			String thumbPrint=getThumbPrint(cert);
			JSONObject certs=getCertificatesJSON();
			JSONObject certInfo=certs.optJSONObject(thumbPrint);
			if (certInfo==null) {
				certInfo=new JSONObject();
				certs.put(thumbPrint,certInfo);
			}
			certInfo.put("user_accepted", true);
		}
		catch (Exception e) { }
		saveCertificateInfo();
	}
	/**
	 * Returns false when the thumbprint has no entry or when the entry lacks a true user_accepted
	 * flag.
	 */
	public boolean isCertificateUserAccepted(X509Certificate cert) {
		JSONObject certs=getCertificatesJSON();
		JSONObject certInfo=certs.optJSONObject(getThumbPrint(cert));
		if (certInfo==null) return false;
		return certInfo.optBoolean("user_accepted",false);
	}

	/**
	 * Affects the bundled keystore only if called before the first getBundledKeystore, because
	 * that result is cached.
	 */
	public void setConfig(Re4ctorConfig re4ctorConfig) {
		this.re4ctorConfig=re4ctorConfig;
	}

	
}
