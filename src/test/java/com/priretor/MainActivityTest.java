/*
 * Starts MainActivity under Robolectric, checks that the bridge's Mapbox entry is this plugin,
 * then sends an echo call as the page would and checks that the answer resolves with the same
 * value.
 */
package com.priretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.soldelio.capacitor.mapbox.Mapbox;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheMapboxPluginOnItsBridge() {
        PageCalls page = PageCalls.start();
        assertTrue(page.bridge.getPlugin("Mapbox").getInstance() instanceof Mapbox);

        // The answer is the last script the bridge evaluated on the WebView, which carries the
        // settled call's success flag and its result.
        String answer = page.call("echo", "{\"value\":\"hi\"}");
        assertNotNull(answer);
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"value\":\"hi\""));
    }
}
