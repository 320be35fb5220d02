/*
 * An empty CommunicationConfiguration: instances built from any preferences node, even null,
 * behave the same.
 */
package swup.ma.client.updateapplicationhandler;

import com.sonymobile.swup.network.httpclient.api.CommunicationConfiguration;

import java.util.prefs.Preferences;

/**
 * Nothing reads a setting of it yet, so it keeps none of the storage.
 */
public class UACommunicationConfiguration implements CommunicationConfiguration {

    public UACommunicationConfiguration(Preferences pStorage) {
    }
}
