package com.priretor;

import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and does the web page's part: posts plugin calls to the bridge
 * and prints what comes back. Run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        PageCalls page = PageCalls.start();
        System.out.println("Plugin Mapbox: " + page.bridge.getPlugin("Mapbox").getInstance().getClass().getName());
        System.out.println("echo: " + page.call("echo", "{\"value\":\"hello from the page\"}"));
        System.out.println("create: " + page.call("create", "{\"token\":\"pk.example\",\"container\":\"map\"}"));
        System.out.println("addMarker: " + page.call("addMarker", "{\"position\":1,\"status\":3,\"coordinates\":[13.40,52.52]}"));
        System.out.println("flyTo: " + page.call("flyTo", "{\"coordinates\":[13.40,52.52]}"));
        System.out.println("hide: " + page.call("hide", "{}"));
        ViewGroup layout = (ViewGroup) page.bridge.getWebView().getParent();
        View map = layout.getChildAt(layout.getChildCount() - 1);
        System.out.println("On the page: " + map.getClass().getName() + ", visible: " + (map.getVisibility() == View.VISIBLE));
    }
}
