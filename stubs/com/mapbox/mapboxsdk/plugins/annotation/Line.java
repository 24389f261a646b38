// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;
import java.util.List;

public class Line {
    private final List<LatLng> latLngs;
    private final String lineColor;

    Line(List<LatLng> latLngs, String lineColor) {
        this.latLngs = latLngs;
        this.lineColor = lineColor;
    }

    public List<LatLng> getLatLngs() {
        return latLngs;
    }

    public String getLineColor() {
        return lineColor;
    }
}
