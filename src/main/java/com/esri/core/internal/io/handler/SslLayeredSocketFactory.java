package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 
 * A ssl connection factory can use a ssl configuration with specific keystore
 * and truststore to establish new connections.
 */

public class SslLayeredSocketFactory implements LayeredSocketFactory {
	
    /**
     * Stays null after the default constructor until the first socket is created.
     */
    private SSLContext sslContext = null;

    private static final X509HostnameVerifier HOSTNAME_VERIFIER = new BrowserCompatHostnameVerifier();

    
    /**
     * Default constructor; a default SSL context is created on first use.
     */
    public SslLayeredSocketFactory() {
    }
    
	/**
	 * Constructor whose new connections will use a SSLContext
	 * that considers configuration using keyStore, keyStorePassword and trustStore
	 * 
	 * @param keyStore The keystore configured.
	 * @param keyStorePassword The password for keystore.
	 * @param trustStore Any specific trustStore that will take precedence of default one.
	 */
	public SslLayeredSocketFactory(KeyStore keyStore, String keyStorePassword,
			KeyStore trustStore) {

		try {
			sslContext = SslContextFactory.createSslContext(keyStore,
					keyStorePassword, trustStore);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Unable to create SSL context", e);
		}
	}

	/**
	 * Closes the socket before rethrowing, so a connection to an unverified host is never returned
	 * or left open.
	 */
	private void verifyHost(String host, SSLSocket sock) throws IOException {
		try {
			HOSTNAME_VERIFIER.verify(host, sock);
		} catch (IOException e) {
			try {
				sock.close();
			} catch (IOException ignore) {
			}
			throw e;
		}
	}

	/**
	 * Created on first use with the default configuration and reused afterwards.
	 */
	private SSLContext getSslContext() throws IOException {
		if (sslContext == null) {
			sslContext = SslContextFactory.createSslContext();
		}
		return sslContext;
	}
	
	@Override
	public Socket connectSocket(Socket socket, String host, int port,
			InetAddress addr, int localport, HttpParams params)
			throws IOException {
		int sockTimeout = 0;
		int sockConnectTimeout = 0;

		sockTimeout = HttpConnectionParams.getConnectionTimeout(params);
		sockConnectTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

		// A caller-supplied socket must be an SSLSocket, or the cast throws.
		SSLSocket sock = (SSLSocket) ((socket != null) ? socket : createSocket());
		// Binds only when a local address or a positive port is requested; otherwise the system
		// picks both.
		if ((addr != null) || (localport > 0)) {

			// we need to bind explicitly
			if (localport < 0)
				// indicates "any"
				localport = 0;

			InetSocketAddress isockaddr = new InetSocketAddress(addr, localport);

			sock.bind(isockaddr);
		}

		// The connection timeout bounds the connect alone. The read timeout applies only
		// afterwards, and zero means no limit.
		sock.connect(remoteAddress, sockTimeout);
		sock.setSoTimeout(sockConnectTimeout);
		// Checked before the socket is returned, so a certificate that does not match the host
		// never reaches the caller.
		verifyHost(host, sock);

		return sock;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket sock) {
		// Every socket made by this factory is SSL.
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Layers SSL over an existing connection, such as a proxy tunnel, and verifies the host
		// just as connectSocket does.
		SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		verifyHost(host, sslSocket);
		return sslSocket;
	}

}
