// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** Text size and dragging are taken and not drawn. */
public class SymbolOptions implements Options<Symbol> {
    private LatLng latLng;
    private String iconImage;
    private String textField;
    private float iconSize = 1f;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withTextField(String textField) {
        this.textField = textField;
        return this;
    }

    public SymbolOptions withDraggable(boolean draggable) {
        return this;
    }

    public SymbolOptions withTextSize(float textSize) {
        return this;
    }

    public SymbolOptions withIconSize(float iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    @Override
    public Symbol build() {
        return new Symbol(latLng, iconImage, textField, iconSize);
    }
}
