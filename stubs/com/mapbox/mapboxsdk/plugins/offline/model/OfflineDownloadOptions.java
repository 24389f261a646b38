// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.offline.model;

import com.mapbox.mapboxsdk.offline.OfflineGeometryRegionDefinition;

public class OfflineDownloadOptions {
    private final OfflineGeometryRegionDefinition definition;
    private final byte[] metadata;
    private final NotificationOptions notificationOptions;

    OfflineDownloadOptions(OfflineGeometryRegionDefinition definition, byte[] metadata,
                           NotificationOptions notificationOptions) {
        this.definition = definition;
        this.metadata = metadata;
        this.notificationOptions = notificationOptions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public OfflineGeometryRegionDefinition definition() {
        return definition;
    }

    public byte[] metadata() {
        return metadata;
    }

    public NotificationOptions notificationOptions() {
        return notificationOptions;
    }

    public static class Builder {
        private OfflineGeometryRegionDefinition definition;
        private byte[] metadata;
        private NotificationOptions notificationOptions;

        public Builder definition(OfflineGeometryRegionDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder metadata(byte[] metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder notificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        /**
         * Unset fields come through here as null with no check, whereas the Mapbox plugin's
         * builder throws when a required field such as the definition is missing.
         */
        public OfflineDownloadOptions build() {
            return new OfflineDownloadOptions(definition, metadata, notificationOptions);
        }
    }
}
