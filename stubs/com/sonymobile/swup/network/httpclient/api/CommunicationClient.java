// Stand-in for the maker's HTTP client library.
package com.sonymobile.swup.network.httpclient.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public interface CommunicationClient {

    HttpResponse executeUri(HttpUriRequest pRequest) throws IOException;

    void shutdown();
}
