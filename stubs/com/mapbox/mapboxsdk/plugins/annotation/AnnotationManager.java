// Stand-in for the Mapbox Maps SDK, whose map is drawn by native libraries that no JVM here loads (see README).
package com.mapbox.mapboxsdk.plugins.annotation;

import java.util.ArrayList;
import java.util.List;

/** Holds the annotations created and not yet deleted. */
public abstract class AnnotationManager<T, O extends Options<T>> {
    private final List<T> annotations = new ArrayList<>();

    public T create(O options) {
        T annotation = options.build();
        annotations.add(annotation);
        return annotation;
    }

    /** The stand-in draws nothing, so a changed annotation needs no redrawing. */
    public void update(T annotation) {
    }

    public void delete(T annotation) {
        annotations.remove(annotation);
    }

    /** Takes the manager's annotations off the map for good. */
    public void onDestroy() {
        annotations.clear();
    }

    public List<T> getAnnotations() {
        return new ArrayList<>(annotations);
    }
}
