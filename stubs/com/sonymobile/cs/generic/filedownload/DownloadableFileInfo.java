// Stand-in for the maker's file-download library.
package com.sonymobile.cs.generic.filedownload;

import java.util.List;

public final class DownloadableFileInfo {

    /**
     * The type of the parts' checksums; MD5 is the only one.
     */
    public enum ChecksumType {
        CHECKSUM_TYPE_MD5
    }

    final String aName;
    final List<FilePartInfo> aFileParts;
    byte[] aMd5;
    String aSha256Signature;

    private DownloadableFileInfo(String pName, List<FilePartInfo> pFileParts) {
        aName = pName;
        aFileParts = pFileParts;
    }

    public static class DownloadableFileInfoBuilder {

        private final DownloadableFileInfo aInfo;

        public DownloadableFileInfoBuilder(String pName, List<FilePartInfo> pFileParts, ChecksumType pChecksumType) {
            aInfo = new DownloadableFileInfo(pName, pFileParts);
        }

        public DownloadableFileInfoBuilder md5(byte[] pMd5) {
            aInfo.aMd5 = pMd5;
            return this;
        }

        public DownloadableFileInfoBuilder sha256Signature(String pSha256Signature) {
            aInfo.aSha256Signature = pSha256Signature;
            return this;
        }

        public DownloadableFileInfo build() {
            return aInfo;
        }
    }
}
