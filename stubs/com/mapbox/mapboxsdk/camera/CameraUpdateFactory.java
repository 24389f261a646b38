// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return map -> position;
    }

    /** Centres the camera on the bounds and keeps its zoom; the stand-in has no screen to fit. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return map -> new CameraPosition(bounds.getCenter(), map.getCameraPosition().zoom);
    }
}
