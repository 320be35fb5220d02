// Stand-in for the maker's file-download library.
package com.sonymobile.cs.generic.filedownload;

import com.sonymobile.cs.generic.progress.ProgressMonitor;
import com.sonymobile.swup.network.httpclient.api.CommunicationClient;

import java.io.File;
import java.nio.file.Path;

public class FileDownloaderFactory {

    public FileDownloader createFileDownloader(CommunicationClient pClient, DownloadableFileInfo pFileInfo, File pDestFile,
            ProgressMonitor pProgressMonitor, Path pPublicKeyPath) {
        return new FileDownloader(pClient, pFileInfo, pDestFile, pPublicKeyPath);
    }
}
