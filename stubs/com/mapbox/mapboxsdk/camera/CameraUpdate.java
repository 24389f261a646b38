// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/** Where the camera goes, worked out from the map it moves. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
