package com.priretor;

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
    }
}
