// Stand-in for the maker's OSGi preferences service, over java.util.prefs.
package com.sonymobile.cs.osgi.preferences;

import java.util.prefs.Preferences;

public final class PreferenceStorageProvider {

    public static Preferences getStorageService() {
        return Preferences.userNodeForPackage(PreferenceStorageProvider.class);
    }
}
