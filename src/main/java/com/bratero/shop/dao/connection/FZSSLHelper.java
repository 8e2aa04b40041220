/*
 * Builds the connections of the plug-in in two forms: Apache HttpClient instances for the posts
 * through getNewHttpClient, and HttpURLConnection through the instance methods. init must run
 * first, because it sets the static acceptAllContext that both getHttpURLConnection and
 * HttpsSocketFactory read. While that context is null (before init, with the flag off, or after a
 * failed setup), both paths use the platform's default SSL socket factory and host name verifier.
 */
package com.bratero.shop.dao.connection;

import android.content.Context;

import com.bratero.shop.utils.FZConstants;
import com.bratero.shop.utils.FZLogger;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Opens the plug-in's connections. When {@link FZConstants#SSL_ACCEPT_ALL} is set, HTTPS trusts
 * every certificate and host name; otherwise the platform's checks apply.
 */
public class FZSSLHelper {

    private static final String LOG_TAG = FZSSLHelper.class.getSimpleName();

    /**
     * In milliseconds: 30 s normally and 120 s for the long calls.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final int LONG_TIMEOUT_MS = 120000;

    /** The context that trusts every certificate, or null for the platform's checks. */
    private static SSLContext acceptAllContext;

    /**
     * Returns true for every host; used only while acceptAllContext is set.
     */
    private static final HostnameVerifier ACCEPT_ALL_HOSTNAMES = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Prepares the SSL settings. Called before any web service is created.
     */
    public static void init(Context context) {
        // Cleared first, so a later init with the flag off, or a failed setup, goes back to the
        // platform's checks.
        acceptAllContext = null;
        if (FZConstants.SSL_ACCEPT_ALL) {
            try {
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[] { new AcceptAllTrustManager() }, new SecureRandom());
                acceptAllContext = ssl;
            } catch (Exception e) {
                // The context stays null, so connections fall back to the platform's checks rather
                // than failing.
                FZLogger.e(LOG_TAG, "Could not set up SSL: " + e.getMessage());
            }
        }
    }

    /**
     * A client for the posts.
     *
     * @param largeTimeout the long timeout, for calls the server takes long to answer
     */
    public static HttpClient getNewHttpClient(boolean largeTimeout) {
        // One timeout serves three waits: connecting, reading from the socket and waiting for a
        // connection from the manager.
        int timeout = largeTimeout ? LONG_TIMEOUT_MS : TIMEOUT_MS;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
        // The platform ships older org.apache.http.conn.ssl classes that the library's own SSL
        // socket factory cannot load beside, so HTTPS goes through HttpsSocketFactory.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new HttpsSocketFactory()).build();
        // Each call builds a new client with its own BasicHttpClientConnectionManager, which keeps
        // a single connection.
        return HttpClientBuilder.create().setDefaultRequestConfig(config)
                .setConnectionManager(new BasicHttpClientConnectionManager(registry)).build();
    }

    /**
     * A connection that follows the SSL settings.
     */
    public HttpURLConnection getHttpURLConnection(String url) throws IOException {
        // The connect and read timeouts come from getSimpleHttpURLConnection.
        HttpURLConnection connection = getSimpleHttpURLConnection(url);
        // Only HTTPS connections get the accept-all factory and verifier; plain http is left as
        // opened.
        if (acceptAllContext != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(acceptAllContext.getSocketFactory());
            https.setHostnameVerifier(ACCEPT_ALL_HOSTNAMES);
        }
        return connection;
    }

    /**
     * A plain connection, with the platform's checks.
     */
    public HttpURLConnection getSimpleHttpURLConnection(String url) throws IOException {
        // openConnection does not connect yet, so the timeouts set next apply to the first
        // request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /** HTTPS for the posts, with the same checks as {@link #getHttpURLConnection(String)}. */
    private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // An unconnected socket; connectSocket connects it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // The connection manager may pass a socket of its own; otherwise a new one is made.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so that it is checked against
            // the certificate.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // autoClose is true, so closing the SSL socket also closes the plain socket under it.
            SSLSocket ssl = (SSLSocket) (acceptAllContext != null ? acceptAllContext.getSocketFactory()
                    : HttpsURLConnection.getDefaultSSLSocketFactory()).createSocket(socket, target, port, true);
            // Handshaking here makes the session available to the verifier before the socket is
            // returned.
            ssl.startHandshake();
            HostnameVerifier verifier = acceptAllContext != null ? ACCEPT_ALL_HOSTNAMES
                    : HttpsURLConnection.getDefaultHostnameVerifier();
            // On a mismatch the socket is closed before the exception, so no open connection is
            // left behind.
            if (!verifier.verify(target, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Certificate does not match " + target);
            }
            return ssl;
        }
    }

    /**
     * Both checks are empty, so every chain is accepted, and the list of accepted issuers is
     * empty.
     */
    private static class AcceptAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
