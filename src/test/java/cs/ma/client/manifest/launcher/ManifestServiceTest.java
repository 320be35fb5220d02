/*
 * Integration tests that reach the real bundle through Launcher and drive it against an in-process
 * HTTP server on loopback. The BeforeAll step starts that server on a free port, boots or reuses
 * the shared framework, and writes the public half of a fresh RSA pair whose private half sign
 * uses. answer plays the server, and each test checks what the service returns, writes or throws
 * for a given reply. The tests share the temp directory, the server and the key, so each uses its
 * own file names.
 */
package cs.ma.client.manifest.launcher;

import static org.junit.jupiter.api.Assertions.*;

import com.sonymobile.cs.generic.filedownload.DownloadableFileInfo;
import com.sonymobile.cs.generic.filedownload.FileDownloader;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.CheckServerConnectionEvent;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestServiceTest {

    private static final String LAST_MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";
    /**
     * Must equal LAST_MODIFIED in epoch milliseconds: the service's result is compared with it,
     * and it is passed back expecting the server's 304.
     */
    private static final long LAST_MODIFIED_MILLIS = 1796119200000L;
    private static final byte[] FILE = "the update file".getBytes();

    @TempDir
    static Path aDir;
    private static HttpServer aServer;
    private static ManifestService aService;
    private static KeyPair aKeyPair;
    private static Path aPublicKey;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 takes any free port, which url reads back; a backlog of 0 leaves the system
        // default.
        aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        aServer.createContext("/", ManifestServiceTest::answer);
        aServer.start();
        aService = Launcher.getManifestService();
        aKeyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        aPublicKey = Files.write(aDir.resolve("public.der"), aKeyPair.getPublic().getEncoded());
    }

    private static void answer(HttpExchange pExchange) throws IOException {
        String vPath = pExchange.getRequestURI().getPath();
        byte[] vBody = vPath.equals("/manifest") ? "version=1".getBytes() : vPath.equals("/file") ? FILE : null;
        // Trace: /manifest without the header gives 200 and the 9 bytes of version=1, and with
        // If-Modified-Since equal to LAST_MODIFIED it gives 304. /error gives 500 and any other
        // path 404. The body is non-null whenever the status is 200, so vBody.length is never read
        // on null.
        int vStatus = vPath.equals("/error") ? 500 : vBody == null ? 404
                : LAST_MODIFIED.equals(pExchange.getRequestHeaders().getFirst("If-Modified-Since")) ? 304 : 200;
        pExchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
        // A length of -1 tells HttpServer to send no body, which is what the 304, 404 and 500
        // replies need.
        pExchange.sendResponseHeaders(vStatus, vStatus == 200 ? vBody.length : -1);
        if (vStatus == 200) {
            pExchange.getResponseBody().write(vBody);
        }
        pExchange.close();
    }

    private static URL url(String pPath) throws IOException {
        return new URL("http://127.0.0.1:" + aServer.getAddress().getPort() + pPath);
    }

    private static String sign(byte[] pData) throws Exception {
        Signature vSigner = Signature.getInstance("SHA256withRSA");
        vSigner.initSign(aKeyPair.getPrivate());
        vSigner.update(pData);
        return Base64.getEncoder().encodeToString(vSigner.sign());
    }

    @Test
    void bundleRegistersManifestService() throws Exception {
        assertEquals("cs.ma.client.manifest.service",
                Launcher.start().getServiceReference(ManifestService.class).getBundle().getSymbolicName());
    }

    @Test
    void downloadManifestFileFollowsTheStatus() throws Exception {
        Path vManifest = aDir.resolve("manifest");
        // The first fetch sends no matching If-Modified-Since, so answer replies 200 and the body
        // is written to the path.
        assertEquals(LAST_MODIFIED_MILLIS, aService.downloadManifestFile(url("/manifest"), vManifest, -1L));
        assertEquals("version=1", Files.readString(vManifest));

        Files.writeString(vManifest, "kept");
        // Passing the returned time back must reproduce LAST_MODIFIED exactly as the header, since
        // answer compares strings; the 304 must leave the file as it was written.
        assertEquals(-1L, aService.downloadManifestFile(url("/manifest"), vManifest, LAST_MODIFIED_MILLIS));
        assertEquals("kept", Files.readString(vManifest));

        assertThrows(FileNotFoundException.class, () -> aService.downloadManifestFile(url("/missing"), vManifest, -1L));

        // A 500 yields -1 without creating the target file.
        assertEquals(-1L, aService.downloadManifestFile(url("/error"), aDir.resolve("error"), -1L));
        assertFalse(Files.exists(aDir.resolve("error")));
    }

    @Test
    void verifyManifestChecksTheTextWithoutTheSignatureLine() throws Exception {
        // Signs the manifest text with the signature line removed and the lines joined by
        // newlines, with no trailing one; the service must rebuild exactly these bytes.
        String vSignature = sign("version=1\nfile=a".getBytes());
        File vManifest = Files.writeString(aDir.resolve("m"), "version=1\nmanifestSha256Signature=" + vSignature + "\nfile=a\n").toFile();
        aService.verifyManifest(vManifest, vSignature, aPublicKey);
        // No helper file named after the manifest with tmp appended may remain.
        assertFalse(new File(vManifest + "tmp").exists());

        Files.writeString(vManifest.toPath(), "version=2\nmanifestSha256Signature=" + vSignature + "\nfile=a\n");
        assertThrows(IOException.class, () -> aService.verifyManifest(vManifest, vSignature, aPublicKey));

        Files.writeString(vManifest.toPath(), "version=1\nfile=a\n");
        assertTrue(assertThrows(IOException.class, () -> aService.verifyManifest(vManifest, vSignature, aPublicKey))
                .getMessage().contains("Could not find manifest signature"));
    }

    @Test
    void downloadFileChecksMd5AndSignature() throws Exception {
        File vDest = aDir.resolve("file").toFile();
        URL vUrl = url("/file");
        String vMd5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(FILE));
        String vSignature = sign(FILE);
        aService.downloadFile(new FileDownloaderFactory(), "file", vUrl, FILE.length, vDest, vMd5, vSignature, aPublicKey, null);
        assertArrayEquals(FILE, Files.readAllBytes(vDest.toPath()));

        // Deleted first, so the check below proves the failed download removed its own file.
        vDest.delete();
        // The wrong checksum is a well-formed 32-digit digest that does not match FILE, so only
        // the MD5 check fails.
        assertThrows(IOException.class, () -> aService.downloadFile(new FileDownloaderFactory(), "file", vUrl, FILE.length, vDest,
                "00".repeat(16), vSignature, aPublicKey, null));
        assertFalse(vDest.exists());

        // A factory that returns null must yield this exact message, naming the file and the URL.
        assertEquals("Failed to create FileDownloader for file: file from: " + vUrl + " (got null)", assertThrows(IOException.class,
                () -> aService.downloadFile(new FileDownloaderFactory() {
                    @Override
                    public FileDownloader createFileDownloader(CommunicationClient pClient, DownloadableFileInfo pFileInfo, File pDestFile,
                            ProgressMonitor pProgressMonitor, Path pPublicKeyPath) {
                        return null;
                    }
                }, "file", vUrl, 1, vDest, vMd5, vSignature, aPublicKey, null)).getMessage());
    }

    @Test
    void checkServerConnectionEventResetsTheClient() throws Exception {
        List<String> vMessages = new ArrayList<>();
        Logger vLogger = Logger.getLogger("cs.ma.client.manifest.service.ManifestServiceImpl");
        vLogger.setLevel(Level.FINE);
        // The filter stores each message and returns true from add, so records still pass; the
        // FINE level is set first because the level check runs before the filter.
        vLogger.setFilter(pRecord -> vMessages.add(pRecord.getMessage()));
        Launcher.aEventService.post(new CheckServerConnectionEvent());
        vLogger.setFilter(null);
        assertEquals(List.of("Resetting ManifestService communication client", "Reset of ManifestService communication client done"), vMessages);
        assertEquals(LAST_MODIFIED_MILLIS, aService.downloadManifestFile(url("/manifest"), aDir.resolve("again"), -1L));
    }
}
