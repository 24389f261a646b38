// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.offline.offline;

import android.content.Context;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;
import java.util.ArrayList;
import java.util.List;

/** Keeps each download it is asked to start; Mapbox's tile servers can't be reached here. */
public class OfflinePlugin {
    private static OfflinePlugin instance;
    private final List<OfflineDownloadOptions> downloads = new ArrayList<>();

    public static synchronized OfflinePlugin getInstance(Context context) {
        if (instance == null) {
            instance = new OfflinePlugin();
        }
        return instance;
    }

    public synchronized void startDownload(OfflineDownloadOptions options) {
        downloads.add(options);
    }

    public synchronized List<OfflineDownloadOptions> getActiveDownloads() {
        return new ArrayList<>(downloads);
    }
}
