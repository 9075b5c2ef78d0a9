package com.esri.core.io;

import java.security.cert.X509Certificate;

/**
 * Implement this interface with any application-specific validation which may
 * be necessary to trust a self-signed certificate. It should only return true
 * if the server certificate is truly trusted.
 */
public interface OnSelfSignedCertificateListener {
    /**
     * Return true only when the chain should be accepted despite having no trusted root.
     */
    boolean checkServerTrusted(X509Certificate[] chain, String authType);
}
