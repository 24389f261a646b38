// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.offline.utils;

import java.nio.charset.StandardCharsets;

public final class OfflineUtils {
    private OfflineUtils() {
    }

    /** A region's metadata: its name, UTF-8 encoded. */
    public static byte[] convertRegionName(String regionName) {
        return regionName.getBytes(StandardCharsets.UTF_8);
    }
}
