/*
 * Builds TLS SSLContexts. The no-argument form uses one CertificateTrustSettings created with a
 * null store as its only trust manager. The other form adds key managers from a client key store
 * when one is given and trusts through CertificateTrustSettings built from the given trust store.
 * Any failure is wrapped in an IOException that carries only the original message.
 */
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslContextFactory {

  public static SSLContext createSslContext() throws IOException {
    try {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] { new CertificateTrustSettings(null) }, null);
      return ctx;
    } catch (Exception e) {
      // Only the message is kept; the original exception is not attached as the cause.
      throw new IOException(e.getMessage());
    }
  }
  
  public static SSLContext createSslContext(KeyStore keystore, String privateKeyPassword, KeyStore trustStore) throws IOException {
    try {
      KeyManager[] keymanagers = null;
      // With no key store the key managers stay null when passed to init.
      if (keystore != null) keymanagers = createKeyManagers(keystore, privateKeyPassword);
      TrustManager[] trustmanagers = createTrustManagers(trustStore);
      SSLContext ctx = SSLContext.getInstance("TLS");
      // A null SecureRandom lets SSLContext.init use its default source of randomness.
      ctx.init(keymanagers, trustmanagers, null);
      return ctx;
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
  
  private static KeyManager[] createKeyManagers(final KeyStore ks, final String password) 
      throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      if (ks == null) {
          throw new IllegalArgumentException("Keystore may not be null");
      }
      KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(
          KeyManagerFactory.getDefaultAlgorithm());
      // A null password is passed on as a null char array rather than an empty one.
      kmfactory.init(ks, password != null ? password.toCharArray(): null);
      return kmfactory.getKeyManagers();
  }
  
  private static TrustManager[] createTrustManagers(KeyStore trustStore) 
      throws KeyStoreException, NoSuchAlgorithmException {        
      return new TrustManager[] { new CertificateTrustSettings(trustStore) };
  }
  
}
