/*
 * Starts the Capacitor bridge activity and then registers the Mapbox plugin class with it on
 * creation.
 */
package com.priretor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.soldelio.capacitor.mapbox.Mapbox;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerPlugin(Mapbox.class);
  }
}
