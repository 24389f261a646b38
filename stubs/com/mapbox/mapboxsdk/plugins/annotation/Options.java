// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.annotation;

/** What a manager's create turns into an annotation. */
public interface Options<T> {
    T build();
}
