/*
 * Contract the bundle offers: fetching a manifest only when it has changed, checking its signature
 * against a public key, and downloading a checked file.
 */
package com.sonymobile.cs.ma.client.api;

import com.sonymobile.cs.generic.filedownload.FileDownloaderFactory;
import com.sonymobile.cs.generic.progress.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

public interface ManifestService {

    void downloadFile(FileDownloaderFactory pDownloaderFactory, String pFileName, URL pSourceUrl, long pLength, File pDestFile,
            String pMd5Signature, String pSha256Signature, Path pPublicKeyPath, ProgressMonitor pProgressMonitor) throws IOException;

    /**
     * The tests expect the server's Last-Modified time in milliseconds after a 200, -1 after a 304
     * or 500, and FileNotFoundException on a 404.
     */
    long downloadManifestFile(URL pURL, Path pManifestPath, long pLastCheckForUpdate) throws IOException;

    void verifyManifest(File pManifestFile, String pManifestSha256Signature, Path pPublicKey) throws IOException;
}
