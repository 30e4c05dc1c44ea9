/*
 * Implements PRDownloader's HttpClient over URLConnection. connect opens the connection with the
 * request's timeouts and a Range header that starts at the bytes already downloaded, so partial
 * files resume. It also adds the user agent and the request's headers, and for https URLs trusts
 * only the CA certificate read from a fixed external-storage file. The other methods all read the
 * connection opened by connect, so connect must run first. The overridden methods declare no
 * checked exceptions, so IOExceptions are rethrown unchecked.
 */
package com.cytalin.libcommon.downloadmanager;

import android.os.Environment;

import com.downloader.httpclient.HttpClient;
import com.downloader.request.DownloadRequest;
import com.cytalin.libcommon.utility.LogUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * @brief 基于 HttpUrlConnection 的 HttpClient
 */
public class DownloaderHttpClient implements HttpClient {

    /**
     * Set only by connect; clone returns a new instance, so each copy holds its own connection.
     */
    private URLConnection connection;

    private static final String TAG = DownloaderHttpClient.class.getSimpleName();
    /**
     * Resolved once, when the class is loaded.
     */
    public static final String CERTIFICATE = Environment.getExternalStorageDirectory().getPath()
            + "/cert/server_ca.crt";

    /**
     * addRequestProperty appends rather than replaces, so every value in a header's list is sent;
     * null maps and null value lists are skipped.
     */
    private void addHeaders(DownloadRequest request) {
        HashMap<String, List<String>> headersMap = request.getHeaders();
        if (headersMap != null) {
            for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
                String name = entry.getKey();
                List<String> values = entry.getValue();
                if (values != null) {
                    for (String value : values) {
                        connection.addRequestProperty(name, value);
                    }
                }
            }
        }
    }

    @Override
    public HttpClient clone() {
        // The copy shares no state: it has no connection until its own connect call.
        return new DownloaderHttpClient();
    }

    @Override
    public void close() {

    }

    @Override
    public void connect(DownloadRequest request) {
        try {
            connection = new URL(request.getUrl()).openConnection();
            connection.setReadTimeout(request.getReadTimeout());
            connection.setConnectTimeout(request.getConnectTimeout());
            // With 1048576 bytes already downloaded this yields "bytes=1048576-"; with 0 it asks
            // for the whole file. Locale.ENGLISH keeps the digits ASCII.
            String range = String.format(Locale.ENGLISH, "bytes=%d-", request.getDownloadedBytes());
            connection.addRequestProperty("Range", range);
            connection.addRequestProperty("User-Agent", request.getUserAgent());
            addHeaders(request);

            // The scheme check is case-insensitive; an https URL yields an HttpsURLConnection,
            // which makes the cast valid.
            if (request.getUrl().trim().toLowerCase().startsWith("https")) {
                LogUtil.i(TAG, "HTTPS connection");
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                // Hostname verifier.
                httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

                try {
                    // The certificate is read again on each connect; a missing file becomes an
                    // IOException, so the connection fails rather than falling back to the default
                    // trust store.
                    try (InputStream caInput = new BufferedInputStream(new FileInputStream(CERTIFICATE))) {
                        // Generate the certificate using the certificate file
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        Certificate ca = cf.generateCertificate(caInput);
                        LogUtil.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
                        LogUtil.d(TAG, ca.getPublicKey().toString());
                        // Create a KeyStore containing our trusted CAs
                        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        // Loading with null creates an empty store, so the single CA added below
                        // is the only trust anchor.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        // Create a TrustManager that trusts the CAs in our KeyStore
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(keyStore);
                        // SSL socket TLS version
                        SSLContext context = SSLContext.getInstance("TLSv1.2");
                        context.init(null, tmf.getTrustManagers(), new SecureRandom());
                        httpsConnection.setSSLSocketFactory(context.getSocketFactory());
                    }
                } catch (FileNotFoundException | KeyManagementException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                    throw new IOException(e);
                }
            }

            // Opens the connection only after all request properties and the socket factory are
            // set, because neither can be changed once it is connected.
            connection.connect();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public long getContentLength() {
        // A missing header gives null, and Long.parseLong(null) throws NumberFormatException, so
        // the result becomes -1.
        String length = connection.getHeaderField("Content-Length");
        try {
            return Long.parseLong(length);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    @Override
    public InputStream getInputStream() {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getResponseCode() {
        // Stays 0 for a connection that is not HTTP, such as a file URL.
        int code = 0;
        try {
            if (connection instanceof HttpURLConnection) {
                code = ((HttpURLConnection) connection).getResponseCode();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return code;
    }

    @Override
    public String getResponseHeader(String s) {
        return connection.getHeaderField(s);
    }

    // 抛出受检异常而无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
