package com.tv.rophimm.util;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Helper class to create an HttpDataSource.Factory that bypasses SSL certificate verification.
 * <p>
 * WARNING: This installs an all-trusting socket factory and hostname verifier as the
 * HttpsURLConnection defaults, which affects every HttpsURLConnection in the process.
 */
public class UnsafeOkHttpClient {

    /**
     * Creates an HttpDataSource.Factory that bypasses SSL verification.
     */
    public static HttpDataSource.Factory createHttpDataSourceFactory() {
        try {
            // Create a trust manager that does not validate certificate chains
            final X509TrustManager[] trustAllCerts = new X509TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[]{};
                        }
                    }
            };

            // Install the all-trusting trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            // Get SSL socket factory
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Install the all-trusting socket factory
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

            // All hostnames are valid
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);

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
