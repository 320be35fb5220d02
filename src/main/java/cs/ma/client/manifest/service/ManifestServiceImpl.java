/*
 * Handles the manifest side of update checks: it fetches a manifest over HTTP with an optional
 * If-Modified-Since condition, downloads other files through a downloader made by a
 * caller-supplied factory, and checks the manifest's SHA-256 signature against a public key. Both
 * download methods share one CommunicationClient field. That field is rebuilt whenever a
 * CheckServerConnectionEvent arrives. The download methods and the rebuild are synchronized on the
 * instance, so a rebuild cannot swap the client while a download is using it. Signature checking
 * first writes a copy of the manifest without its signature line to a temporary file, verifies
 * that copy, then deletes it.
 */
package cs.ma.client.manifest.service;

import com.sonyericsson.cs.logging.LoggerInterface;
import com.sonyericsson.cs.logging.LoggingHandler;
import com.sonymobile.cs.generic.bytes.ByteUtils;
import com.sonymobile.cs.generic.filedownload.DownloadableFileInfo;
import com.sonymobile.cs.generic.filedownload.FileDownloader;
import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.filedownload.FilePartInfo;
import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.cs.generic.security.Signature;
import com.sonymobile.cs.ma.client.api.ManifestService;
import com.sonymobile.cs.ma.client.eventservice.api.Event;
import com.sonymobile.cs.ma.client.eventservice.api.EventListener;
import com.sonymobile.cs.ma.client.eventservice.api.EventService;
import com.sonymobile.cs.ma.client.eventservice.api.communication.CheckServerConnectionEvent;
import com.sonymobile.cs.osgi.preferences.PreferenceStorageProvider;
import com.sonymobile.cs.osgi.util.OSGiServiceLookUpUtil;
import com.sonymobile.swup.network.httpclient.CommunicationClientFactory;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import swup.ma.client.updateapplicationhandler.UACommunicationConfiguration;

class ManifestServiceImpl implements ManifestService {

    private static final LoggerInterface aLogger = LoggingHandler.createLogger();

    /**
     * Not final because resetCommunicationClient replaces it; only the synchronized methods read
     * or write it.
     */
    private CommunicationClient aCommunicationClient;

    public ManifestServiceImpl() {
        // The client is built from settings read from the preference storage service.
        // resetCommunicationClient builds it the same way, so a reset reads those preferences
        // again.
        aCommunicationClient =
                CommunicationClientFactory.getInstance().createCommunicationClient(
                        new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService()));

        // The listener is added only when an EventService can be found; if getEventService returns
        // empty, the client built here is kept for the object's lifetime.
        getEventService().ifPresent(pEventService -> pEventService.addEventListener(new EventListener() {
            public void handleEvent(Event pEvent) {
                if (pEvent instanceof CheckServerConnectionEvent) {
                    resetCommunicationClient();
                }
            }
        }, CheckServerConnectionEvent.class));
    }

    /**
     * Downloads a file using a file downloader created by the given factory.
     *
     * @param pDownloaderFactory to use when creating the file downloader
     * @param pFileName          of the file
     * @param pSourceUrl         for the file
     * @param pLength            of the file
     * @param pDestFile          to place the file once downloaded
     * @param pMd5Signature      of the file
     * @param pSha256Signature   of the file
     * @param pPublicKeyPath
     * @param pProgressMonitor
     *
     * @throws IOException
     */
    @Override
    public synchronized void downloadFile(FileDownloaderFactory pDownloaderFactory, String pFileName, URL pSourceUrl, long pLength, File pDestFile,
            String pMd5Signature, String pSha256Signature, Path pPublicKeyPath, ProgressMonitor pProgressMonitor) throws IOException {
        // The file is described as a single part covering its whole length, so the same MD5 bytes
        // serve as both the part checksum and the whole-file checksum.
        List<FilePartInfo> vFilePartInfos = new ArrayList<>();
        byte[] vMD5ByteArray = ByteUtils.decodeHex(pMd5Signature);
        vFilePartInfos.add(new FilePartInfo(pSourceUrl, pLength, vMD5ByteArray));

        DownloadableFileInfo vDownloadInfo = new DownloadableFileInfo.DownloadableFileInfoBuilder(pFileName, vFilePartInfos,
                DownloadableFileInfo.ChecksumType.CHECKSUM_TYPE_MD5)
                .md5(vMD5ByteArray)
                .sha256Signature(pSha256Signature)
                .build();

        // The downloader gets the client current at call time; a null downloader is turned into an
        // IOException naming the file and source URL.
        FileDownloader vFileDownloader = pDownloaderFactory.createFileDownloader(aCommunicationClient, vDownloadInfo, pDestFile, pProgressMonitor,
                pPublicKeyPath);
        if (vFileDownloader != null) {
            vFileDownloader.download();
        } else {
            String vErrMsg = new StringBuilder("Failed to create FileDownloader for file: ")
                    .append(pFileName)
                    .append(" from: ")
                    .append(pSourceUrl.toString())
                    .append(" (got null)").toString();
            throw new IOException(vErrMsg);
        }
    }

    /**
     * Downloads the manifest file and returns its Last-Modified date when the server sends the manifest with that header
     *
     * @param pURL               for the manifest
     * @param pManifestPath
     * @param pLastCheckForUpdate
     *
     * @return Last-Modified date of the downloaded manifest, or -1 if not available
     *
     * @throws IOException
     */
    @Override
    public synchronized long downloadManifestFile(URL pURL, Path pManifestPath, long pLastCheckForUpdate) throws IOException {
        // Declared outside the try so the finally block can release whatever was created before a
        // failure.
        HttpGet vGet = null;
        HttpEntity vEntity = null;
        HttpResponse vHttpResponse = null;
        // -1 is the return value for every path that does not yield a parsed Last-Modified header.
        long vLastModified = -1L;
        try {
            vGet = new HttpGet(pURL.toURI());

            // pLastCheckForUpdate is epoch milliseconds, and -1 means no earlier check, which
            // sends an unconditional GET; otherwise the server may answer 304 and the local
            // manifest is left as is.
            if (pLastCheckForUpdate != -1) {
                vGet.setHeader(new BasicHeader("If-Modified-Since", DateUtils.formatDate(new Date(pLastCheckForUpdate))));
            }

            aLogger.debug(String.format("Executing: %s", vGet.getURI().toString()));
            vHttpResponse = aCommunicationClient.executeUri(vGet);
            aLogger.debug(new StringBuilder("Response: ")
                    .append(vHttpResponse.getStatusLine())
                    .toString());

            int vResponseCode = vHttpResponse.getStatusLine().getStatusCode();
            // Only a 200 response overwrites pManifestPath. When the response has no Last-Modified
            // header, or one that does not parse, the return value stays -1.
            if (vResponseCode == HttpStatus.SC_OK) {
                Header vHeader = vHttpResponse.getFirstHeader("Last-Modified");
                if (vHeader != null) {
                    // Date.getTime yields epoch milliseconds, the same unit as
                    // pLastCheckForUpdate, so the result can be passed in as the condition on the
                    // next call.
                    vLastModified = Optional.ofNullable(DateUtils.parseDate(vHeader.getValue())).map(Date::getTime).orElse(-1L);
                }
                // Stored in the outer variable so the finally block consumes the entity even if
                // the copy below throws.
                vEntity = vHttpResponse.getEntity();
                if (vEntity == null) {
                    throw new IOException("There's no body in the HTTP response");
                }
                try (InputStream vInputStream = vEntity.getContent()) {
                    if (vInputStream == null) {
                        throw new IOException("Could not get Input stream from HTTP response");
                    }
                    Files.copy(vInputStream, pManifestPath, StandardCopyOption.REPLACE_EXISTING);
                }
            } else if (vResponseCode == HttpStatus.SC_NOT_FOUND) {
                // FileNotFoundException is an IOException subclass, so callers can treat a missing
                // manifest apart from other I/O failures.
                throw new FileNotFoundException("Manifest could not be found (404)");
            } else if (vResponseCode == HttpStatus.SC_NOT_MODIFIED) {
                // NOP; means that the manifest has not been modified
            } else {
                // Any other status is only logged: no exception is thrown, the manifest file is
                // not touched and -1 is returned.
                aLogger.debug(new StringBuilder("Version check against server returned unexpected status code [")
                        .append(vResponseCode)
                        .append("].").toString());
            }

        } catch (URISyntaxException vURISyntaxException) {
            // A URL that cannot be turned into a URI is reported as an IOException with the
            // original exception as cause.
            throw new IOException(new StringBuilder("Manifest URL was incorrect: ")
                    .append(pURL.toString()).toString(),
                    vURISyntaxException);
        } finally {
            if (vGet != null) {
                // Cleanup runs in order: reset the request, fully consume the entity so its
                // connection can be reused, then close the response.
                vGet.reset();
            }
            if (vEntity != null) {
                EntityUtils.consumeQuietly(vEntity);
            }
            if (vHttpResponse != null) {
                HttpClientUtils.closeQuietly(vHttpResponse);
            }
        }
        return vLastModified;
    }

    /**
     * Verify the validity of the manifest file using the manifest sha-256 signature.<br>
     * The manifest file needs to have it's {@code manifestSha256Signature} line removed prior to the verification
     *
     * @param pManifestFile            {@link File}
     * @param pManifestSha256Signature {@link String}
     *
     * @throws IOException
     */
    @Override
    public void verifyManifest(File pManifestFile, String pManifestSha256Signature, Path pPublicKey) throws IOException {
        // Stays null only when verification succeeded; errors are collected here instead of thrown
        // so the temporary file is deleted before the exception leaves the method.
        String vSignatureError = null;
        Optional<Path> vTmpManifestPath = Optional.empty();
        try {
            // If removeSignatureLine throws, the Optional stays empty and the finally block has
            // nothing to delete.
            vTmpManifestPath = Optional.of(removeSignatureLine(pManifestFile.toPath()));
            if (!Signature.verify(vTmpManifestPath.get(), pManifestSha256Signature, pPublicKey,
                    Signature.SignatureAlgorithm.SIGNATURE_ALGORITHM_SHA256)) {
                vSignatureError = new StringBuilder("Could not verify the signature of the manifest: ")
                        .append(pManifestFile.getName()).toString();
            }
        } catch (SignatureException | InvalidKeyException | NoSuchProviderException | NoSuchAlgorithmException | IOException vSignatureException) {
            // A false result and every listed exception, including a missing signature line, end
            // in the same IOException below; the exception itself is kept only in the trace log.
            vSignatureError = new StringBuilder("Error occured when validating signature for the manifest file: ")
                    .append(pManifestFile.getName()).append(". Error message: ")
                    .append(vSignatureException.getMessage()).toString();
            aLogger.trace("Could not verify SHA-256 signature", vSignatureException);
        } finally {
            if (vTmpManifestPath.isPresent()) {
                Files.delete(vTmpManifestPath.get());
            }
        }
        if (vSignatureError == null) {
            aLogger.info("The SHA-256 signature was correct...");
        } else {
            throw new IOException(new StringBuilder("Could not verify SHA-256 signature: ")
                    .append(vSignatureError).toString());
        }
    }

    /**
     * Removes the manifestSha256Signature line from the manifest file and saves result to a temporary location.
     *
     * @param pManifestPath Path to the manifest file
     */
    private static Path removeSignatureLine(Path pManifestPath) throws IOException {
        // The manifest is read twice. The first pass picks a line containing
        // manifestSha256Signature. The second pass drops every line that contains that whole line
        // as a substring and joins the rest with "\n". Example: lines "a=1",
        // "manifestSha256Signature=XYZ", "b=2" give "a=1\nb=2\n", trimmed to "a=1\nb=2".
        StringBuilder vStringBuilder = new StringBuilder();
        // With no matching line, findAny is empty and an IOException is thrown before anything is
        // written.
        try (Stream<String> vFindSignatureLines = Files.lines(pManifestPath)) {
            String vLineToRemove = vFindSignatureLines.filter(pLine -> pLine.indexOf("manifestSha256Signature") != -1)
                    .findAny().orElseThrow(() -> new IOException("Could not find manifest signature"));

            try (Stream<String> vWriteNewFile = Files.lines(pManifestPath)) {
                // Remove line with signature
                vWriteNewFile.filter(pLine -> pLine.indexOf(vLineToRemove) == -1)
                        .forEachOrdered(pLine -> vStringBuilder.append(pLine).append("\n"));
            }
        }

        // Remove last newline character
        if (vStringBuilder.length() > 0) {
            vStringBuilder.delete(vStringBuilder.length() - 1, vStringBuilder.length());
        }

        // Save result to temporary location
        Path vTmpPath = new File(new StringBuilder(pManifestPath.toFile().getAbsolutePath())
                .append("tmp")
                .toString())
                .toPath();
        Files.write(vTmpPath, vStringBuilder.toString().getBytes(StandardCharsets.UTF_8));
        return vTmpPath;
    }

    /**
     * Synchronized like the download methods, so the old client is shut down and replaced only
     * when no download holds the lock.
     */
    private synchronized void resetCommunicationClient() {
        aLogger.debug("Resetting ManifestService communication client");
        aCommunicationClient.shutdown();
        aCommunicationClient = CommunicationClientFactory.getInstance().createCommunicationClient(
                new UACommunicationConfiguration(PreferenceStorageProvider.getStorageService()));
        aLogger.debug("Reset of ManifestService communication client done");
    }

    /**
     * Empty when this class was not loaded from an OSGi bundle, when the bundle has no context, or
     * when no EventService is registered.
     */
    private Optional<EventService> getEventService() {
        Optional<EventService> vEventService = Optional.empty();
        Bundle vBundle = FrameworkUtil.getBundle(getClass());
        if (vBundle != null) {
            BundleContext vBundleContext = vBundle.getBundleContext();
            if (vBundleContext != null) {
                vEventService = Optional.ofNullable((EventService) new OSGiServiceLookUpUtil(vBundleContext).getService(EventService.class));
            }
        }
        return vEventService;
    }

}
