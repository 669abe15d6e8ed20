/*
 * Builds the data source factory used for HTTP media and, as a side effect, first sets
 * process-wide HTTPS defaults. It loads the platform's default trust manager, wraps it in a
 * delegating X509TrustManager and builds a TLS SSLContext from it. It then installs that context's
 * socket factory and the captured default hostname verifier as the HttpsURLConnection defaults.
 * Finally it returns a DefaultHttpDataSource.Factory with a fixed user agent and 30000 ms connect
 * and read timeouts. Any exception on the way skips the remaining steps and returns a plain
 * factory instead.
 */
package com.tv.rophimm.util;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Helper class to create an HttpDataSource.Factory.
 * <p>
 * It installs a socket factory that validates certificates with the system's trusted CAs, and the
 * system's hostname verifier, as the HttpsURLConnection defaults, which affects every
 * HttpsURLConnection in the process.
 */
public class HttpDataSourceHelper {

    /**
     * Captured once at class load, so every call reinstalls the verifier that was the default at
     * that moment.
     */
    private static final HostnameVerifier SYSTEM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Creates an HttpDataSource.Factory whose connections verify certificates and hostnames.
     */
    public static HttpDataSource.Factory createHttpDataSourceFactory() {
        // If any step below throws, the catch returns a factory with the library's default user
        // agent and timeouts. Defaults installed before the failure stay in place.
        try {
            // A trust manager that validates certificate chains with the system's trusted CAs
            final TrustManagerFactory systemTrust =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted
            // certificates.
            systemTrust.init((KeyStore) null);
            // Takes the first manager. If it is not an X509TrustManager, the cast throws and the
            // catch returns the plain factory.
            final X509TrustManager systemManager = (X509TrustManager) systemTrust.getTrustManagers()[0];
            // Every method delegates to the system manager, so a chain is accepted exactly when
            // the system manager accepts it.
            final X509TrustManager[] trustCerts = new X509TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            systemManager.checkClientTrusted(chain, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // A CertificateException from the system manager propagates and fails
                            // the handshake.
                            systemManager.checkServerTrusted(chain, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return systemManager.getAcceptedIssuers();
                        }
                    }
            };

            // Install the validating trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key managers means no client certificate is presented.
            sslContext.init(null, trustCerts, new SecureRandom());

            // Get SSL socket factory
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Install the validating socket factory
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

            // A hostname is valid only where the system's verifier finds it in the certificate
            HttpsURLConnection.setDefaultHostnameVerifier(SYSTEM_VERIFIER);

            // Create the factory with proper settings
            return new DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Android) ExoPlayer/2.x")
                    .setConnectTimeoutMs(30000)
                    .setReadTimeoutMs(30000);

        } catch (Exception e) {
            // If anything fails, return default factory
            return new DefaultHttpDataSource.Factory();
        }
    }
}
