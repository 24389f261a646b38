// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.content.Context;

/** The activity that the download's notification returns to. */
public class NotificationOptions {
    private final String returnActivity;

    NotificationOptions(String returnActivity) {
        this.returnActivity = returnActivity;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public String returnActivity() {
        return returnActivity;
    }

    public static class Builder {
        private String returnActivity;

        public Builder returnActivity(String returnActivity) {
            this.returnActivity = returnActivity;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(returnActivity);
        }
    }
}
