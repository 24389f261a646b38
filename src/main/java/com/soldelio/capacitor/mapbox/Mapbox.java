package com.soldelio.capacitor.mapbox;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineGeometryRegionDefinition;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.plugins.offline.model.NotificationOptions;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin;
import com.mapbox.mapboxsdk.plugins.offline.utils.OfflineUtils;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfMeta;
import com.mapbox.turf.TurfTransformation;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@NativePlugin()
// 1. implementing our OnMapReadyCallback
public class Mapbox extends Plugin implements OnMapReadyCallback {
    private MapView mapView;
    private MapboxMap mapboxMap;
    private com.mapbox.mapboxsdk.Mapbox mapBox;
    private SymbolManager symbolManager;
    private LineManager lineManager;
    private Style style;
    private String container = "";
    private String mapId = "";
    Line route;
    /**
     * Point sources that addLayer looks up by id to centre circles.
     */
    List<PointSource> points = new ArrayList<>();
    /**
     * Markers keyed by position. Hidden ones stay in this list with visible set to false.
     */
    List<PositionSymbol> symbols = new ArrayList<>();

    @PluginMethod()
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.success(ret);
    }

    @PluginMethod()
    public void show(final PluginCall call) {
        if (mapView == null) {
            return;
        }

        System.out.println("Showing map (native)");

        // The view can only be changed on the UI thread.
        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (self.mapView != null) {
                    self.mapView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @PluginMethod()
    public void downloadMap(final PluginCall call) throws JSONException {
        String token = call.getString("token");
        JSArray jbounds;
        jbounds = call.getArray("bounds");
        List<Point> boundPoints = new ArrayList<Point>();
        for (int i = 0; i < jbounds.length(); i++) {
            JSONArray pair = jbounds.getJSONArray(i);
            System.out.println("We have here: ");
            System.out.println(pair);
            // Pairs arrive as [longitude, latitude]. A pair whose first entry is null or not a
            // number is skipped, so the polygon ring holds only the valid pairs.
            if (pair.isNull(0) || Double.isNaN(pair.optDouble(0))) {
                continue;
            }
            double lat = pair.getDouble(1);
            double lng = pair.getDouble(0);
            boundPoints.add(Point.fromLngLat(lng, lat));
        }
        List<List<Point>> list = new ArrayList<>();
        list.add(boundPoints);

        Polygon polygon = Polygon.fromLngLats(list);

        // Tiles are fetched for zoom 14 through 19 at the device's pixel density. For example, a
        // density of 3.0 requests tiles for a 3x screen.
        OfflineGeometryRegionDefinition definition = new OfflineGeometryRegionDefinition(
                "mapbox://styles/mapbox/outdoors-v11",
                polygon,
                14,
                19,
                getContext().getResources().getDisplayMetrics().density);

        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The access token is set on the UI thread before the offline plugin is used, so
                // the download starts with that token in place.
                com.mapbox.mapboxsdk.Mapbox.getInstance(self.getContext(), token);
                NotificationOptions notificationOptions = NotificationOptions.builder(getContext())
                        .returnActivity(getActivity().getClass().getName())
                        .build();

// Build offline download options and start download
                OfflineDownloadOptions offlineDownloadOptions =
                        OfflineDownloadOptions.builder()
                                .definition(definition)
                                .metadata(OfflineUtils.convertRegionName("map"))
                                .notificationOptions(notificationOptions)
                                .build();
                // Progress is reported through a system notification that returns to this
                // activity. The region's metadata is named "map" on every call.
                OfflinePlugin.getInstance(self.getContext())
                        .startDownload(offlineDownloadOptions);
            }
        });
    }

    @PluginMethod()
    public void hide(final PluginCall call) {
        if (mapView == null) {
            return;
        }

        System.out.println("Hiding map (native)");

        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (self.mapView != null) {
                    // INVISIBLE keeps the view in the layout, so show only needs to flip
                    // visibility back.
                    self.mapView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @PluginMethod()
    public void flyTo(final PluginCall call) {
        if (mapView == null) {
            return;
        }

        JSArray coordinates = call.getArray("coordinates");
        // Without "zoom", the camera flies to zoom level 15.
        final double zoomFinal = call.hasOption("zoom") ? call.getDouble("zoom") : 15;

        // Coordinates come as [longitude, latitude]:
        if (coordinates.length() == 2) {
            final Mapbox self = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)))  // Sets the new camera position
                                .zoom(zoomFinal) // Sets the zoom
                                .build();

                        // The map may not be ready yet even though the view exists. In that case
                        // the move is dropped, not retried.
                        if (self.mapboxMap == null) {
                            return;
                        }
                        // The animation takes 500 ms.
                        self.mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @PluginMethod()
    public void updateMarker(final PluginCall call) {
        // Until both the map view and the symbol manager exist, this retries itself every 200 ms
        // after calling initManagers. There is no retry limit, so a map that never appears keeps
        // rescheduling.
        if (mapView == null || symbolManager == null) {
            initManagers();
            final Mapbox self = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.updateMarker(call);
                }
            }, 200);
        } else {
            if (call.hasOption("pos")) {
                final JSArray coordinates = call.getArray("coordinates");
                final int position = call.getInt("pos");
                System.out.println("have the position: " + position);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView == null) {
                            return;
                        }
                        int status = call.getInt("status");
                        System.out.println("Update Marker: " + position + " status: " + status);
                        String pos = position + "";

                        String markerUrl = "pin-dark";
                        String text = pos;

                        float iconSize = 2f;

                        // Position -1 is the user's own location. It always takes status 5,
                        // whatever status was passed.
                        if (position == -1) {
                            text = " ";
                            status = 5; // my position
                        }

                        // Statuses 9, 10, 11 and any unknown value keep the dark pin, size 2,
                        // labelled with the position number. Status 12 keeps the dark pin but
                        // shows "S".
                        switch (status) {
                            case 5:
                                markerUrl = "myposition";
                                text = "";
                                break;
                            case 1:
                                markerUrl = "pin-playing";
                                text = "";
                                iconSize = 0.5f;
                                break;
                            case 2:
                                markerUrl = "pin-light";
                                text = "";
                                break;
                            case 3:
                                markerUrl = "pin-green";
                                break;
                            case 4:
                                markerUrl = "pin-flag";
                                iconSize = 0.5f;
                                break;
                            case 9:
                                break;
                            case 10:
                                break;
                            case 11:
                                break;
                            case 12:
                                text = "S";
                                break;
                            default:
                        }

                        for (PositionSymbol p : symbols) {
                            // Markers are matched by the position as a string, so "3" matches the
                            // symbol stored for position 3. Every symbol with that position is
                            // updated.
                            if (p.position.equals(pos)) {
                                p.symbol.setTextField(text);
                                System.out.println("Updating " + pos + " to " + markerUrl + " text: " + text + " visible: " + p.visible);
                                p.symbol.setIconImage(markerUrl);
                                p.symbol.setIconSize(iconSize);
                                try {
                                    // Coordinates are [longitude, latitude], which is the reverse
                                    // of LatLng's order.
                                    p.symbol.setLatLng(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                symbolManager.update(p.symbol);
                                if (status != 11) {
                                    // A hidden marker's symbol was deleted from the manager.
                                    // Showing it again means creating a new symbol at the old
                                    // location and storing it in place of the deleted one.
                                    if (!p.visible) {
                                        p.symbol = symbolManager.create(new SymbolOptions()
                                                .withLatLng(p.symbol.getLatLng())
                                                .withIconImage(markerUrl)
                                                .withTextField(text)
                                                .withDraggable(false)
                                                .withTextSize(8f)
                                                .withIconSize(iconSize)
                                        );
                                        p.visible = true;
                                        symbolManager.update(p.symbol);
                                    }
                                } else {
                                    // Status 11 hides the marker:
                                    if (p.visible) {
                                        symbolManager.delete(p.symbol);
                                        p.visible = false;
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                System.out.println("No position given for update");
                return;
            }
        }
    }

    @PluginMethod()
    public void fitBounds(final PluginCall call) {
        if (mapView == null) {
            System.out.println("Not fitting bounds since map is not here yet.");
            return;
        }

        // While no symbols exist yet, this retries every 200 ms after calling initManagers,
        // without a limit.
        if (symbols.size() == 0) {
            initManagers();
            final Mapbox self = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.fitBounds(call);
                }
            }, 200);
        } else {
            final Mapbox self = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mapView == null) {
                        System.out.println("Not fitting bounds since map is not here yet.2");
                        return;
                    }

                    // Symbols are checked again because the list can change between posting this
                    // runnable and running it.
                    if (symbols.size() == 0) {
                        System.out.println("no symbols 3");
                        return;
                    }

                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    for (PositionSymbol symbol : symbols) {
                        LatLng latLng = symbol.symbol.getLatLng();
                        System.out.println("Adding bounds: " + symbol.position + ": " + latLng.getLatitude() + "," + latLng.getLongitude());
                        boundsBuilder.include(latLng);
                    }
                    // The camera only moves when there are more than two symbols. With two or
                    // fewer, the bounds are built but not applied. Padding is 50 and easing lasts
                    // 500 ms.
                    if (symbols.size() > 2) {
                        self.mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50), 500);
                    }
                }
            });
        }
    }

    @PluginMethod()
    public void reset(final PluginCall call) {
        System.out.println("Resetting map");
        if (mapView == null) {
            return;
        }

        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mapView == null) {
                    return;
                }
                // Every symbol is removed from the manager before the list is cleared. The points
                // list is left as it is.
                for (PositionSymbol posSymbol : symbols) {
                    symbolManager.delete(posSymbol.symbol);
                }
                if (route != null) {
                    lineManager.delete(route);
                }
                symbols.clear();

                if (mapView != null) {
                    mapView.setVisibility(View.INVISIBLE);
                    ((CoordinatorLayout) getBridge().getWebView().getParent()).removeView(mapView);
                    // With mapView null, later calls to show, hide, flyTo and reset return at
                    // once. updateMarker and addLayer instead keep retrying until it is set again.
                    mapView = null;
                }
            }
        });
    }

    private Polygon getTurfPolygon(Point centerPoint, double radius, int steps, String units) {
        return TurfTransformation.circle(centerPoint, radius, steps, units);
    }

    public static int getLineNumber() {
        // Index 3 skips getStackTrace, this method and its direct caller. The number reported is
        // therefore the line in the caller's caller.
        return Thread.currentThread().getStackTrace()[3].getLineNumber();
    }

    @PluginMethod()
    public void addLayer(final PluginCall call) {
        System.out.println("addLayer: " + getLineNumber());
        // Until the map view exists, this retries every 200 ms after calling initManagers, without
        // a limit.
        if (mapView == null) {
            System.out.println("addLayer: " + getLineNumber());
            initManagers();
            System.out.println("addLayer: " + getLineNumber());
            Handler handler = new Handler();
            System.out.println("addLayer: " + getLineNumber());
            final Mapbox self = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.out.println("addLayer: " + getLineNumber());
                    self.addLayer(call);
                }
            }, 200);
        } else {
            final Mapbox self = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("addLayer: " + getLineNumber());
                    if (mapView == null) {
                        return;
                    }
                    System.out.println("Adding a new layer: " + call.getString("type") + String.valueOf(call));
                    // Only the "circle" type is handled. Any other type does nothing.
                    if (call.getString("type").equals("circle")) {
                        System.out.println("Adding a new circle now");
                        // Find the point source the circle is centred on.
                        boolean foundSource = false;
                        for (int iPoint = 0; iPoint < self.points.size(); iPoint++) {
                            PointSource ps = self.points.get(iPoint);
                            // Each point source whose id equals "source" is processed. If several
                            // share the id, each one runs the steps below.
                            if (ps.id.equals(call.getString("source"))) {
                                foundSource = true;
                                System.out.println("Found the correct source");
                                Point point = Point.fromLngLat(ps.lng, ps.lat);
                                GeoJsonSource source = new GeoJsonSource(call.getString("source"), Feature.fromGeometry(point));
                                Double radius = call.getDouble("radius");
                                // The circle is approximated by 100 segments, with radius in
                                // meters. For example, a radius of 50 draws a ring 50 m around the
                                // point.
                                Polygon p = getTurfPolygon(
                                        point,
                                        radius,
                                        100,
                                        "meters"
                                );
                                // All coordinates of the turf circle become a single outer ring,
                                // and this polygon replaces the point feature in the source.
                                Polygon pNew = Polygon.fromOuterInner(LineString.fromLngLats(
                                        TurfMeta.coordAll(p, false
                                        )
                                ));
                                source.setGeoJson(pNew);
                                List<Source> sources = style.getSources();
                                boolean sourceFound = false;
                                // Sources are matched by id. If one with this id is already in the
                                // style, nothing below is added.
                                for (int i = 0; i < sources.size(); i++) {
                                    Source s = sources.get(i);
                                    if (s.getId().equals(call.getString("source"))) {
                                        sourceFound = true;
                                        System.out.println("Found the source, no need to add again.");
                                    }
                                }
                                // Source and fill layer are added together, only when the source
                                // is new. Calling again with the same source id leaves the
                                // existing circle unchanged, even with a new radius.
                                if (sourceFound == false) {
                                    System.out.println("Source is removed and we are ready, try now.");
                                    self.style.addSource(source);
                                    FillLayer newLayer =
                                            new FillLayer(call.getString("id"), source.getId());
                                    // The fill is a fixed amber colour at 20% opacity.
                                    newLayer.setProperties(
                                            PropertyFactory.fillColor(Color.parseColor("#FFB601")),
                                            PropertyFactory.fillOpacity(0.2f)

                                    );
                                    self.style.addLayer(newLayer);
                                }
                            }
                        }
                        if (!foundSource) {
                            System.out.println("cannot find the source");
                        }
                    }
                }
            });
        }
    }
}
