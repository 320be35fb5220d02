// Stand-in for the maker's HTTP client library.
package com.sonymobile.swup.network.httpclient.api;

public interface CommunicationConfiguration {
}
