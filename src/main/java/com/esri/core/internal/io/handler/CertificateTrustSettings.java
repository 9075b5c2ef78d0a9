package com.esri.core.internal.io.handler;

import com.esri.core.io.OnSelfSignedCertificateListener;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A custom X.509 trust manager that has a delegate trust manager for evaluation.
 * It can be used standalone with SSL context or consumed by a SSLSocketFactory.
 */

public class CertificateTrustSettings implements X509TrustManager {
	/**
	 * A event listener that is used to turn a server trusted status back to
	 * caller.
	 */
	public static OnSelfSignedCertificateListener selfSignedListener;

	/**
	 * When set, server certificates are only checked for their validity period
	 * instead of being evaluated by the delegate trust manager.
	 */
	public static boolean skipValidation = false;

	/**
	 * Caches the listener's decisions for certificates that failed the delegate check.
	 */
	public static final Map<X509Certificate, Boolean> trustedCertificates = new ConcurrentHashMap<X509Certificate, Boolean>();

	/**
	 * A delegate trust manager that is responsible to check certificate from a
	 * server side.
	 */
	private X509TrustManager delegateTrustManager = null;
	
	/**
	 * The constructor will take an optional server certificate store if any,
	 * otherwise use Java's default cacerts.
	 * 
	 * @param trustStore
	 *            a trusted certificate store that usually contains
	 *            CA-certificate chains.
	 */
	public CertificateTrustSettings(KeyStore trustStore)
			throws KeyStoreException, NoSuchAlgorithmException {

		// With a null trust store the factory falls back to the platform's default trust store.
		// Only the first trust manager it returns is kept, and it is assumed to be an X.509 one.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

		factory.init(trustStore);
		TrustManager[] trustmanagers = factory.getTrustManagers();

		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}

		delegateTrustManager = (X509TrustManager) trustmanagers[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		delegateTrustManager.checkClientTrusted(chain, authType);

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// With skipValidation set, only each certificate's validity dates are checked. A null
		// chain skips this branch and goes to the delegate.
		if (skipValidation && null != chain) {
			for (X509Certificate cert : chain) {
				if (null != cert) {
					cert.checkValidity();
				}
			}

		} else {
			try {
				delegateTrustManager.checkServerTrusted(chain, authType);

			} catch (CertificateException ex) {
				// The listener is consulted only after the delegate rejects the chain. Without a
				// listener, or with an empty chain, the delegate's exception is rethrown
				// unchanged.
				if (selfSignedListener != null && chain != null && chain.length > 0) {
					Boolean isTrusted = null;
					if (!trustedCertificates.isEmpty()) { 
						// Decisions are keyed by the leaf certificate only. A refusal is cached
						// too, so the listener is asked once per leaf.
						isTrusted = trustedCertificates.get(chain[0]);
					}
					
					if (isTrusted == null) {
						isTrusted = selfSignedListener.checkServerTrusted(chain, authType);
						trustedCertificates.put(chain[0], isTrusted);
					} 
					
					// Only an explicit true accepts the chain. False falls through to rethrowing
					// the delegate's exception.
					if (isTrusted != null && isTrusted) {
						return;
					}
				}
				throw ex;
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegateTrustManager.getAcceptedIssuers();
	}
}
