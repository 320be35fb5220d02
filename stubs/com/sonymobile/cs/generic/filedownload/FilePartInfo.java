// Stand-in for the maker's file-download library.
package com.sonymobile.cs.generic.filedownload;

import java.net.URL;

public class FilePartInfo {

    final URL aUrl;
    final long aLength;
    final byte[] aChecksum;

    public FilePartInfo(URL pUrl, long pLength, byte[] pChecksum) {
        aUrl = pUrl;
        aLength = pLength;
        aChecksum = pChecksum;
    }
}
