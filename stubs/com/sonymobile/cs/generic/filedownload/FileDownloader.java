// Stand-in for the maker's file-download library.
package com.sonymobile.cs.generic.filedownload;

import com.sonymobile.cs.generic.security.Signature;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;

public class FileDownloader {

    private final CommunicationClient aClient;
    private final DownloadableFileInfo aFileInfo;
    private final File aDestFile;
    private final Path aPublicKeyPath;

    FileDownloader(CommunicationClient pClient, DownloadableFileInfo pFileInfo, File pDestFile, Path pPublicKeyPath) {
        aClient = pClient;
        aFileInfo = pFileInfo;
        aDestFile = pDestFile;
        aPublicKeyPath = pPublicKeyPath;
    }

    public void download() throws IOException {
        try {
            MessageDigest vFileDigest = MessageDigest.getInstance("MD5");
            try (OutputStream vOutputStream = new DigestOutputStream(Files.newOutputStream(aDestFile.toPath()), vFileDigest)) {
                for (FilePartInfo vPart : aFileInfo.aFileParts) {
                    downloadPart(vPart, vOutputStream);
                }
            }
            check(Arrays.equals(vFileDigest.digest(), aFileInfo.aMd5), "wrong MD5");
            check(aPublicKeyPath == null || Signature.verify(aDestFile.toPath(), aFileInfo.aSha256Signature, aPublicKeyPath,
                    Signature.SignatureAlgorithm.SIGNATURE_ALGORITHM_SHA256), "wrong signature");
        } catch (IOException | GeneralSecurityException vException) {
            Files.deleteIfExists(aDestFile.toPath());
            throw new IOException(new StringBuilder("Failed to download ").append(aFileInfo.aName)
                    .append(": ").append(vException.getMessage()).toString(), vException);
        }
    }

    private void downloadPart(FilePartInfo pPart, OutputStream pOutputStream) throws IOException, GeneralSecurityException {
        HttpResponse vResponse = aClient.executeUri(new HttpGet(pPart.aUrl.toString()));
        try {
            check(vResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK, vResponse.getStatusLine().toString());
            MessageDigest vPartDigest = MessageDigest.getInstance("MD5");
            long vLength = vResponse.getEntity().getContent().transferTo(new DigestOutputStream(pOutputStream, vPartDigest));
            check(vLength == pPart.aLength && Arrays.equals(vPartDigest.digest(), pPart.aChecksum), "wrong length or MD5 of " + pPart.aUrl);
        } finally {
            HttpClientUtils.closeQuietly(vResponse);
        }
    }

    private static void check(boolean pPassed, String pProblem) throws IOException {
        if (!pPassed) {
            throw new IOException(pProblem);
        }
    }
}
