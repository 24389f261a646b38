// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A view that draws nothing; its map is ready on the main thread's next turn. */
public class MapView extends FrameLayout {
    private final MapboxMap mapboxMap = new MapboxMap();
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    /** A destroyed view hands its map to no further callback. */
    public void onDestroy() {
        destroyed = true;
    }
}
