// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Unlike the SDK's Symbol, this stub has no id and keeps only these four properties.
 */
public class Symbol {
    private LatLng latLng;
    private String iconImage;
    private String textField;
    private float iconSize;

    Symbol(LatLng latLng, String iconImage, String textField, float iconSize) {
        this.latLng = latLng;
        this.iconImage = iconImage;
        this.textField = textField;
        this.iconSize = iconSize;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public Float getIconSize() {
        return iconSize;
    }

    public void setIconSize(float iconSize) {
        this.iconSize = iconSize;
    }
}
