/*
 * Receives the user's accept or deny decision on a certificate.
 */
package com.dorvovik.secuity;

public interface CertificateAcceptListener {
    public void acceptSSLCertificate();

    void denySSLCertificate();
}
