package com.soldelio.capacitor.mapbox;

/**
 * A point that addSource keeps under its source id, for addLayer to centre circles on.
 */
public class PointSource {
    double lat;
    double lng;
    String id;

    public PointSource(double lat, double lng, String id) {
        this.lat = lat;
        this.lng = lng;
        this.id = id;
    }
}
