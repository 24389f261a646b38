package com.priretor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and posts plugin calls to its bridge as the web page's JavaScript does. */
public class PageCalls {
    public final MainActivity activity;
    public final Bridge bridge;
    private int callbackId;

    private PageCalls(MainActivity activity) {
        this.activity = activity;
        this.bridge = activity.getBridge();
    }

    public static PageCalls start() {
        return new PageCalls(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public ShadowWebView webView() {
        return shadowOf(bridge.getWebView());
    }

    /** Posts a call to the Mapbox plugin, lets it and its retries run, and returns the script
     *  that the bridge last handed the page, which carries a settled call's answer. */
    public String call(String method, String options) {
        post(method, options);
        settle();
        return webView().getLastEvaluatedJavascript();
    }

    /** Posts a call to the Mapbox plugin without running it yet. */
    public void post(String method, String options) {
        String message = "{\"type\":\"message\",\"callbackId\":\"" + ++callbackId
                + "\",\"pluginId\":\"Mapbox\",\"methodName\":\"" + method + "\",\"options\":" + options + "}";
        ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Runs what the plugin thread and the main thread have queued, 200 ms retries included. */
    public void settle() {
        for (int i = 0; i < 5; i++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.getName().equals("CapacitorPlugins")) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
