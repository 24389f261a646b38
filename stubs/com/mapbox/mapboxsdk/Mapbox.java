// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk;

import android.content.Context;

/** Keeps the access token that the app starts the SDK with. */
public final class Mapbox {
    private static Mapbox instance;
    private String accessToken;

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        instance.accessToken = accessToken;
        return instance;
    }

    public static synchronized String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }
}
