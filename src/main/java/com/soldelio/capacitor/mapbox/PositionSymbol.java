package com.soldelio.capacitor.mapbox;

import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

/**
 * A marker's symbol under its position, as a string. A hidden marker keeps its deleted symbol
 * with visible set to false.
 */
public class PositionSymbol {
    Symbol symbol;
    String position;
    boolean visible = true;

    public PositionSymbol(Symbol symbol, String position) {
        this.symbol = symbol;
        this.position = position;
    }
}
