// Stand-in for the maker's HTTP client library, over Apache HttpClient 4.5.
package com.sonymobile.swup.network.httpclient;

import com.sonymobile.swup.network.httpclient.api.CommunicationClient;
import com.sonymobile.swup.network.httpclient.api.CommunicationConfiguration;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class CommunicationClientFactory {

    private static final CommunicationClientFactory aInstance = new CommunicationClientFactory();

    public static CommunicationClientFactory getInstance() {
        return aInstance;
    }

    public CommunicationClient createCommunicationClient(CommunicationConfiguration pConfiguration) {
        CloseableHttpClient vHttpClient = HttpClients.createDefault();
        return new CommunicationClient() {
            public HttpResponse executeUri(HttpUriRequest pRequest) throws IOException {
                return vHttpClient.execute(pRequest);
            }

            public void shutdown() {
                HttpClientUtils.closeQuietly(vHttpClient);
            }
        };
    }
}
