/*
 * Supplies one shared Apache HTTP client on a thread-safe connection manager, created lazily under
 * a class lock. Also defines a hostname verifier that defers to a delegate and retries a rejected
 * certificate against one substitute name.
 */
package com.obladex.prometheus.core;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class HttpClientFactory {

    private static DefaultHttpClient client;

    class ShineVerifier extends AbstractVerifier {

        private final X509HostnameVerifier delegate;

        public ShineVerifier(X509HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        /**
         * When the delegate rejects the host, each common name equal to the fixed expected name
         * triggers one retry with the substitute name in place of all common names. The host
         * passes if any retry succeeds; otherwise, including when there are no common names, the
         * original exception is rethrown.
         */
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            try {
                delegate.verify(host, cns, subjectAlts);
            } catch (SSLException ex) {
                boolean verified = false;
                for (String cn : cns) {
                    try {
                        if (cn.equals("api.service.example")) {
                            delegate.verify(host, new String[] {
                                "staging.api.service.example"
                            }, subjectAlts);
                            verified = true;
                        }
                    } catch (Exception ex2) {
                    }
                }
                if (!verified) {
                    throw ex;
                }
            }
        }

    }

    public static DefaultHttpClient getThreadSafeClient() {
        synchronized (HttpClientFactory.class) {
            if (client != null) {
                return client;
            }

            // Built only to borrow its default parameters and scheme registry for the thread-safe
            // manager.
            DefaultHttpClient base = new DefaultHttpClient();
            client = new DefaultHttpClient(new ThreadSafeClientConnManager(base.getParams(),
                    base.getConnectionManager().getSchemeRegistry()), base.getParams());

            return client;
        }
    }

}
