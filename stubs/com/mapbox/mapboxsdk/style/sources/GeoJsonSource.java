// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.GeoJson;
import com.mapbox.geojson.Geometry;

/** Holds the GeoJSON that was set last. */
public class GeoJsonSource extends Source {
    private GeoJson geoJson;

    public GeoJsonSource(String id, Feature feature) {
        super(id);
        this.geoJson = feature;
    }

    public void setGeoJson(Geometry geometry) {
        this.geoJson = geometry;
    }

    public GeoJson getGeoJson() {
        return geoJson;
    }
}
