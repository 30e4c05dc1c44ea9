/*
 * Robolectric tests that drive DownloadManagerImpl through real downloads from a loopback HTTP
 * server, which serves a fixed 300 000-byte random body. setUp starts the server on a free port
 * and builds a manager over filesDir/download. Each test calls startDownload and then polls
 * getDownloadStatus until the wanted state arrives or 20 s pass. The shared mRelease latch keeps
 * every /hold request open, so tests can fill the concurrency limit, and tearDown releases it
 * before stopping the server. Sparse files with back-dated modification times fill the folder with
 * gigabytes without writing data.
 */
package com.cytalin.libcommon.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerImplTest {
    /**
     * 2^30 bytes; the cleanup tests size their sparse files in multiples of this.
     */
    private static final long GIB = 1L << 30;
    /**
     * Seeded with Random(1), so the body and its hash are identical on every run. 300 000 bytes is
     * large enough for the reset test to send only half.
     */
    private static final byte[] BODY = new byte[300_000];
    private static final String BODY_SHA256;

    static {
        new Random(1).nextBytes(BODY);
        try {
            // BigInteger(1, digest) reads the 32 digest bytes as a positive number, and %064x
            // zero-pads it back to 64 lowercase hex digits, so a digest with leading zero bytes
            // still gives the full length.
            BODY_SHA256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(BODY)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counting down a latch that is already at zero does nothing, so both a test and tearDown may
     * release it.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private HttpServer mServer;
    private File mDir;
    private DownloadManager mManager;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port; url() reads the actual port back from the server
        // address.
        mServer = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        mDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "download");
        mManager = new DownloadManagerImpl(RuntimeEnvironment.getApplication(), mDir.getPath());
    }

    @After
    public void tearDown() {
        // Releasing first lets any /hold handler that is still waiting answer now, instead of
        // sleeping out its 20 s timeout.
        mRelease.countDown();
        mServer.stop(0);
    }

    // /file 返回 BODY，/hold 等测试放行后再返回 BODY，其余 404
    private <T extends HttpServer> T serve(T server) {
        // /hold waits up to 20 s for the latch. After a timeout or interrupt it still answers 200
        // with BODY, so a held download ends in DONE rather than FAIL.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.equals("/hold")) {
                    mRelease.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean found = path.equals("/file") || path.equals("/hold");
            send(exchange, found ? 200 : 404, found ? BODY : new byte[0]);
        });
        // A cached pool gives each exchange its own thread, so blocked /hold requests do not stall
        // /file requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows, so a 404 goes out empty; a
        // positive length becomes Content-Length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * Polls every 20 ms for at most 20 s. If the wanted state never arrives, the assertion fails
     * and shows mFailMessage, so an unexpected FAIL explains itself.
     */
    private DownloadStatus await(String id, DownloadStatusEnum wanted) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        DownloadStatus status = mManager.getDownloadStatus(id);
        while (status.mStatus != wanted && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            status = mManager.getDownloadStatus(id);
        }
        assertEquals(status.mFailMessage, wanted, status.mStatus);
        return status;
    }

    /**
     * setLength extends the new file without writing any bytes. Back-dating the mtime by ageMillis
     * makes the file look old to cleanup, and setLastModified must succeed or the test stops.
     */
    private static void sparse(File file, long length, long ageMillis) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageMillis));
    }

    @Test
    public void downloadsAndVerifiesFile() throws Exception {
        String id = mManager.startDownload(url("/file"), BODY_SHA256);
        DownloadStatusEnum first = mManager.getDownloadStatus(id).mStatus;
        // The task may already be running by the first poll, so either early state is accepted.
        assertTrue(first == DownloadStatusEnum.WAITING || first == DownloadStatusEnum.PROCESSING);

        assertEquals(100, await(id, DownloadStatusEnum.DONE).mProcess);
        File file = mManager.getDownloadFile(id);
        // A finished download is stored as <dir>/<id>, with no extension.
        assertEquals(new File(mDir, id), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void wrongHashDeletesFile() throws Exception {
        // 64 zeros form a well-formed hash that does not match BODY.
        String id = mManager.startDownload(url("/file"), "0".repeat(64));
        assertEquals("SHA-256不匹配", await(id, DownloadStatusEnum.FAIL).mFailMessage);
        assertThrows(FileNotFoundException.class, () -> mManager.getDownloadFile(id));
        // A hash mismatch must leave the folder empty: no finished file and no temp file.
        assertEquals(0, mDir.list().length);
    }

    @Test
    public void failedDownloadsLeaveNothing() throws Exception {
        String missing = mManager.startDownload(url("/missing"), BODY_SHA256);
        // A 404 response is reported as a server error in the failure message.
        assertTrue(await(missing, DownloadStatusEnum.FAIL).mFailMessage.contains("isServerError = true"));

        int closedPort;
        // Binding port 0 and then closing the socket gives a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = mManager.startDownload("http://127.0.0.1:" + closedPort + "/file", BODY_SHA256);
        assertTrue(await(refused, DownloadStatusEnum.FAIL).mFailMessage.contains("isConnectionError = true"));

        // 发送一半内容，<id>.temp 出现后重置连接
        ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = broken; Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + BODY.length + "\r\n\r\n").getBytes());
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                long deadline = System.currentTimeMillis() + 20_000;
                // Waits until <id>.temp exists, so the reset lands while the body is being written
                // and the test checks that the partial temp file is removed.
                while (mDir.list((dir, name) -> name.endsWith(".temp")).length == 0
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                }
                // SO_LINGER on with timeout 0 makes the close at the end of try-with-resources
                // send RST instead of FIN. The client sees this as a connection error in mid-body.
                socket.setSoLinger(true, 0);
            } catch (Exception ignored) {
            }
        }).start();
        String reset = mManager.startDownload("http://127.0.0.1:" + broken.getLocalPort() + "/file", BODY_SHA256);
        assertTrue(await(reset, DownloadStatusEnum.FAIL).mFailMessage.contains("isConnectionError = true"));
        assertEquals(0, mDir.list().length);
    }

    @Test
    public void keepsAtMostHundredFailures() throws Exception {
        // Records the first failure's id, then adds 100 more failures. The first failure then
        // reports the same message as an unknown id, so at most 100 failure records are kept and
        // the oldest is dropped first.
        String first = mManager.startDownload(url("/missing"), BODY_SHA256);
        await(first, DownloadStatusEnum.FAIL);
        for (int i = 0; i < 100; i++) {
            await(mManager.startDownload(url("/missing"), BODY_SHA256), DownloadStatusEnum.FAIL);
        }
        assertTrue(mManager.getDownloadStatus(first).mFailMessage.startsWith("请求不存在"));
    }

    @Test
    public void unknownIdFails() {
        // An unknown id gives a FAIL status rather than an exception, but asking for its file
        // throws.
        DownloadStatus status = mManager.getDownloadStatus("no-such-id");
        assertEquals(DownloadStatusEnum.FAIL, status.mStatus);
        assertTrue(status.mFailMessage.startsWith("请求不存在"));
        assertThrows(FileNotFoundException.class, () -> mManager.getDownloadFile("no-such-id"));
    }

    @Test
    public void refusesFourthConcurrentDownload() throws Exception {
        // Three /hold downloads stay open until mRelease counts down, which fills the limit. A
        // fourth start throws at once instead of queuing.
        String[] ids = new String[3];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mManager.startDownload(url("/hold"), BODY_SHA256);
        }
        IOException busy = assertThrows(IOException.class, () -> mManager.startDownload(url("/file"), BODY_SHA256));
        assertEquals("busy downloading, retry later", busy.getMessage());

        // After the release all three finish, and a new start is accepted again, so finishing
        // frees a slot.
        mRelease.countDown();
        for (String id : ids) {
            await(id, DownloadStatusEnum.DONE);
        }
        await(mManager.startDownload(url("/file"), BODY_SHA256), DownloadStatusEnum.DONE);
    }

    @Test
    public void cleansFolderBeforeDownload() throws Exception {
        // old is two hours old and is removed. orphan.temp is brand new but is still removed,
        // because no active download owns it.
        File old = new File(mDir, "old");
        File orphan = new File(mDir, "orphan.temp");
        File older = new File(mDir, "older");
        File young = new File(mDir, "young");
        sparse(old, 10, TimeUnit.HOURS.toMillis(2));
        sparse(orphan, 10, 0);
        await(mManager.startDownload(url("/file"), BODY_SHA256), DownloadStatusEnum.DONE);
        assertFalse(old.exists());
        assertFalse(orphan.exists());

        // 超过 2 GiB 时从最旧的已完成文件删起
        sparse(older, 3 * GIB / 2, TimeUnit.MINUTES.toMillis(10));
        sparse(young, GIB, TimeUnit.MINUTES.toMillis(5));
        await(mManager.startDownload(url("/file"), BODY_SHA256), DownloadStatusEnum.DONE);
        assertFalse(older.exists());
        assertTrue(young.exists());
    }

    @Test
    public void refusesWhenActiveDownloadFillsFolder() throws Exception {
        String id = mManager.startDownload(url("/hold"), BODY_SHA256);
        // A 3 GiB temp file belongs to a download that is still active, so cleanup cannot free it
        // and the next start is refused.
        sparse(new File(mDir, id + ".temp"), 3 * GIB, 0);
        IOException full = assertThrows(IOException.class, () -> mManager.startDownload(url("/file"), BODY_SHA256));
        assertEquals("there is not enough space", full.getMessage());
    }

    @Test
    public void httpsTrustsServerCaFile() throws Exception {
        // The PKCS12 resource holds the server key and certificate under alias "server", with the
        // password used below.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        serve(server);
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/file";
        try {
            // The manager's client trusts the certificate found at
            // DownloaderHttpClient.CERTIFICATE. Writing the server's DER-encoded certificate there
            // makes this server trusted.
            File cert = new File(DownloaderHttpClient.CERTIFICATE);
            cert.getParentFile().mkdirs();
            Files.write(cert.toPath(), keyStore.getCertificate("server").getEncoded());
            await(mManager.startDownload(url, BODY_SHA256), DownloadStatusEnum.DONE);
            // 证书只含 127.0.0.1 与 localhost，主机名不符时失败
            String otherHost = url.replace("127.0.0.1", "127.0.0.2");
            await(mManager.startDownload(otherHost, BODY_SHA256), DownloadStatusEnum.FAIL);

            assertTrue(cert.delete());
            // Deleting the certificate file removes that trust, so the same URL that succeeded
            // before now fails.
            await(mManager.startDownload(url, BODY_SHA256), DownloadStatusEnum.FAIL);

            // MyHttpsTrustManager 按系统默认信任库校验，拒绝此自签名证书
            SSLContext clientContext = SSLContext.getInstance("TLS");
            // This connection uses MyHttpsTrustManager alone, with no CA file, so the self-signed
            // certificate fails the handshake.
            clientContext.init(null, new TrustManager[] {new MyHttpsTrustManager()}, null);
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setSSLSocketFactory(clientContext.getSocketFactory());
            assertThrows(SSLHandshakeException.class, connection::getResponseCode);
        } finally {
            // Stopped in finally, so a failed assertion still shuts this server down; tearDown
            // only stops mServer.
            server.stop(0);
        }
    }
}
