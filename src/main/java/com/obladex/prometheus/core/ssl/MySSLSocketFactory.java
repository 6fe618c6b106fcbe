/*
 * Supplies TLS sockets to Apache HttpClient whose server certificates are checked by the
 * platform's default trust store, with each check's auth type logged. The constructor builds a TLS
 * context around a single wrapping trust manager, and both createSocket overrides draw sockets
 * from that context. The truststore argument only goes to the superclass constructor; the context
 * built here uses the platform store.
 */
package com.obladex.prometheus.core.ssl;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
	public static final String TAG = "MySSLSocketFactory";
	/**
	 * Field initializers run after super(truststore) and before the constructor body, so the
	 * context exists when init is called; a missing TLS provider surfaces as the declared
	 * NoSuchAlgorithmException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// certificate checks are delegated to the platform's default trust manager
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing a null KeyStore makes the factory load the platform's default trusted
		// certificates.
		tmf.init((KeyStore) null);
		X509TrustManager systemTrustManager = null;
		// Takes the first X509 manager the factory returns; any other kinds of manager are
		// skipped.
		for (TrustManager manager : tmf.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				systemTrustManager = (X509TrustManager) manager;
				break;
			}
		}
		if (systemTrustManager == null) {
			throw new KeyStoreException("No X509TrustManager available");
		}
		// Final copy so the anonymous trust manager below can capture it.
		final X509TrustManager defaultTrustManager = systemTrustManager;

		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				Log.d(TAG, authType);
				defaultTrustManager.checkClientTrusted(chain, authType);
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
					throws CertificateException {
				Log.d(TAG, authType);
				// A CertificateException thrown here propagates and aborts the handshake.
				defaultTrustManager.checkServerTrusted(chain, authType);
			}

			public X509Certificate[] getAcceptedIssuers() {
				return defaultTrustManager.getAcceptedIssuers();
			}
		};

		// Null key managers means no client certificate is offered; null SecureRandom selects the
		// default source.
		sslContext.init(null, new TrustManager[] { tm }, null);

	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		// Wraps an already connected plain socket in TLS; autoClose decides whether closing the
		// TLS socket also closes the underlying one.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		// Uses the superclass's hostname verifier, which throws if the certificate does not match
		// host, so a mismatched socket is never returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
