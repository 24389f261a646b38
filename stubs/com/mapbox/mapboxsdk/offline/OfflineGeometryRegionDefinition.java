// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.offline;

import com.mapbox.geojson.Geometry;

/** The area, zoom levels and pixel ratio of an offline download. */
public class OfflineGeometryRegionDefinition {
    private final String styleURL;
    private final Geometry geometry;
    private final double minZoom;
    private final double maxZoom;
    private final float pixelRatio;

    public OfflineGeometryRegionDefinition(String styleURL, Geometry geometry, double minZoom,
                                           double maxZoom, float pixelRatio) {
        this.styleURL = styleURL;
        this.geometry = geometry;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
    }

    public String getStyleURL() {
        return styleURL;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public float getPixelRatio() {
        return pixelRatio;
    }
}
