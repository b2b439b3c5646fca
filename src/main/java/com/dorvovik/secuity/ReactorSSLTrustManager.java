/*
 * Implements X509TrustManager over the system default trust managers plus any extra KeyStores. A
 * server chain passes if the user has already accepted its leaf, or if any manager accepts the
 * chain and, when a host is set, strict hostname verification also succeeds. checkServerTrusted
 * remembers the last chain and sets a failure flag. The dialogs then show the leaf of that chain
 * and record the user's accept or deny decision through ReactorSecurityHandler. The supplied
 * hostname verifier likewise passes user-accepted certificates before applying strict rules.
 */
package com.dorvovik.secuity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class ReactorSSLTrustManager implements X509TrustManager {
    /**
     * Holds the default managers first, then those from each extra KeyStore in argument order.
     */
    private ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();
    /**
     * Last chain passed to checkServerTrusted; getLeafCertificate reads it so the dialogs can show
     * the certificate that failed.
     */
    private X509Certificate[] certificateChain = null;

    /**
     * Set by a failed server check or a failed strict session check; nothing in this class sets it
     * back to false.
     */
    private boolean didFail = false;

    /**
     * While null, checkServerTrusted checks only the chain and skips hostname verification.
     */
    private String serverHost = null;

    private ReactorSecurityHandler securityHandler;

    public ReactorSSLTrustManager(ReactorSecurityHandler securityHandler, KeyStore ... additionalTrustStores) {
        this.securityHandler = securityHandler;
        ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

        try {
            // Get the default trust manager
            TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            defaultFactory.init((KeyStore)null); // Initialize the default trust manager with the default (system) KeyStore
            factories.add(defaultFactory);

            // Create custom trust managers for every supplied KeyStore
            for(KeyStore keyStore : additionalTrustStores) {
                TrustManagerFactory x509factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                x509factory.init(keyStore);
                factories.add(x509factory);
            }
        } catch(Exception e) {
            // Wraps checked failures such as an unknown algorithm or an uninitialised KeyStore, so
            // the constructor declares no checked exceptions.
            throw new RuntimeException(e);
        }

        for(TrustManagerFactory f : factories) {
            TrustManager[] theManagers = f.getTrustManagers();
            for(TrustManager tm : theManagers) {
                if(tm instanceof X509TrustManager) {
                    x509TrustManagers.add((X509TrustManager) tm);
                }
            }
        }
        // Guarantees the list is non-empty, which checkClientTrusted relies on when it reads index
        // 0.
        if(x509TrustManagers.size() == 0)
            throw new RuntimeException("Couldn't find any X509TrustManagers");
    }

    public void checkClientTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        // Client chains are checked only by the first collected manager, which comes from the
        // default factory.
        x509TrustManagers.get(0).checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain,
                                   String authType) throws CertificateException {
        // The chain is stored before any check so that it is still available after a failure.
        this.certificateChain = chain;
        // A leaf the user has accepted bypasses both the chain and the hostname checks.
        if(securityHandler.isCertificateUserAccepted(chain[0]))
            return;

        // The first manager that accepts the chain and host ends the check. A hostname mismatch is
        // caught like a chain rejection, so the next manager is tried; for example, a self-signed
        // server whose certificate is in an extra KeyStore fails the default manager and passes
        // the second.
        for(X509TrustManager xtm : x509TrustManagers) {
            try {
                xtm.checkServerTrusted(chain, authType);
                if(serverHost != null) {
                    getHostnameVerifier().verify(serverHost, chain[0]);
                }
                return;
            } catch(Exception e) {
                Console.println("Certificate Exception: " + e + " " + e.getMessage());
            }
        }

        // Reached only when every manager has rejected the chain or the host.
        didFail = true;
        throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers() {
        ArrayList<X509Certificate> certificates = new ArrayList<>();

        for(X509TrustManager xtm : x509TrustManagers) {
            // Issuers from all managers are merged, so the result may contain duplicates.
            certificates.addAll(Arrays.asList(xtm.getAcceptedIssuers()));
        }

        return (X509Certificate[])certificates.toArray(new X509Certificate[certificates.size()]);
    }

    public X509Certificate getLeafCertificate() {
        return certificateChain == null || certificateChain.length == 0 ? null : certificateChain[0];
    }

    /**
     * Shows a warning dialog on the UI thread. Its cancel action and its first button deny the
     * leaf; its second button opens a second dialog in which cancel and the first button deny, and
     * the last button accepts and notifies the listener.
     */
    public void showCertificateAcceptDialogs(final ReactorController reactorController, final CertificateAcceptListener cal) {
        if(reactorController == null)
            return;

        reactorController.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view controller is captured before the dialog is built so the dialog can be
                // registered as current before it is shown.
                final Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
                AlertDialog alertDialog = ReactorSecurityHandler.createAlertDialogForUntrustedCertificate(reactorController, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling also hides whatever dialog the current view controller holds;
                        // the deny buttons only record the decision.
                        securityHandler.denyCertificate(getLeafCertificate());
                        cal.denySSLCertificate();
                        final Re4ctorViewController viewController = reactorController.uiController.getCurrentViewController();
                        if (viewController != null) {
                            if (viewController.getCurrentDialog() != null) {
                                viewController.hideCurrentDialog();
                            }
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        securityHandler.denyCertificate(getLeafCertificate());
                        cal.denySSLCertificate();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final Re4ctorViewController viewController = reactorController.uiController.getCurrentViewController();
                        AlertDialog dialog = ReactorSecurityHandler.createAlertDialogForAcceptingCertificate(reactorController, getLeafCertificate(),
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        securityHandler.denyCertificate(getLeafCertificate());
                                        cal.denySSLCertificate();
                                        final Re4ctorViewController viewController = reactorController.uiController.getCurrentViewController();
                                        if (viewController != null) {
                                            if (viewController.getCurrentDialog() != null) {
                                                viewController.hideCurrentDialog();
                                            }
                                        }
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        securityHandler.denyCertificate(getLeafCertificate());
                                        cal.denySSLCertificate();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Recording acceptance makes isCertificateUserAccepted
                                        // pass this leaf in later checkServerTrusted and hostname
                                        // checks.
                                        securityHandler.acceptCertificate(getLeafCertificate());
                                        cal.acceptSSLCertificate();
                                    }
                                }
                        );

                        if (viewController != null) {
                            viewController.setCurrentDialog(dialog);
                        }
                        dialog.show();
                    }
                });
                if (vc != null) {
                    vc.setCurrentDialog(alertDialog);
                }
                alertDialog.show();
            }
        });
    }

    /**
     * Builds a new verifier on each call that applies Apache's strict hostname rules, except where
     * a user-accepted certificate is checked first.
     */
    public X509HostnameVerifier getHostnameVerifier() {
        final StrictHostnameVerifier shv = new StrictHostnameVerifier();
        X509HostnameVerifier x509HostnameVerifier = new X509HostnameVerifier() {
            @Override
            public boolean verify(String host, SSLSession ssl) {
                try {
                    // An unverified peer throws here; the exception is printed and the strict
                    // check decides instead.
                    if(securityHandler.isCertificateUserAccepted((X509Certificate)ssl.getPeerCertificates()[0])) {
                        return true;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    e.printStackTrace();
                }
                boolean result = shv.verify(host, ssl);
                // A strict failure on a session marks the trust manager failed as well.
                if(!result)
                    didFail = true;
                return result;
            }

            @Override
            public void verify(String host, SSLSocket ssl) throws IOException {
                shv.verify(host, ssl);
            }

            @Override
            public void verify(String host, X509Certificate certificate) throws SSLException {
                // The certificate form is the one checkServerTrusted uses, so a user-accepted leaf
                // skips the host match.
                if(securityHandler.isCertificateUserAccepted(certificate)) {
                    return;
                }
                shv.verify(host, certificate);
            }

            @Override
            public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
                shv.verify(host, cns, subjectAlts);
            }
        };

        return x509HostnameVerifier;
    }

    public boolean didFail() {
        return didFail;
    }

    /**
     * Must be set before the handshake for checkServerTrusted to verify the host name.
     */
    public void setServerHost(String host) {
        this.serverHost = host;
    }
}
