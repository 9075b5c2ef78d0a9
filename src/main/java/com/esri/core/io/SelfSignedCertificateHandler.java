package com.esri.core.io;

import com.esri.core.internal.io.handler.CertificateTrustSettings;

/**
 *
 * Controls whether self-signed certificates are trusted.
 * */

public final class SelfSignedCertificateHandler {

	/**
	 * Returns the listener called when a connection is made.
	 * @return null or a listener which will be called to determine whether or not to trust the server certificate.
	 */
	public static final OnSelfSignedCertificateListener getOnSelfSignedCertificateListener() {
		// May be null when no listener has been set.
		return CertificateTrustSettings.selfSignedListener;
	}
	
	/**
	 * Set the listener which will be called when a connection is made with a certificate which is normally untrusted. 
	 * The listener may choose to trust a certificate which is self-signed, by returning true. 
	 * Listeners, in general, should be strict about when they return true to prevent man-in-the-middle attacks. 
	 * @param value A listener which will be called to determine whether or not to trust the server certificate.
	 */
	public static final void setOnSelfSignedCertificateListener( OnSelfSignedCertificateListener value ) {
		CertificateTrustSettings.selfSignedListener = value;
	}

	/**
	 * Returns true if all of the signers of a certificate are trusted.
	 * @return true if all signers are trusted.
	 */
	public static final boolean isTrustAllSigners() {
		return CertificateTrustSettings.skipValidation;
	}

	/**
	 * Controls whether or not a server certificate without a trusted root or intermediate CA is trusted. 
	 * In general, this should never be set to true. 
	 * @param value true to trust all chain signers, false otherwise.
	 */
	public static final void setTrustAllSigners(boolean value) {
		// Setting this to true accepts server chains that have no trusted root, which weakens TLS
		// checking for every connection.
		CertificateTrustSettings.skipValidation = value;
	}
	
	/**
	 * Remove the list trusted root CA and intermediate X509 certificates.
	 */
	public static final void clearTrustedCertificates() {
		// The clear acts on the shared collection in place, so the change is seen by every user of
		// it.
		CertificateTrustSettings.trustedCertificates.clear();
	}

}
