/*
 * Lays a native Mapbox map view over the app's web view and lets web code drive it through plugin
 * calls. create adds the view and asks for its map; onMapReady loads the outdoors style, registers
 * the images given to create, then initManagers builds the marker and line managers. Marker, layer
 * and source calls that arrive before those exist post a retry of themselves 200 ms later, and all
 * view and map changes run on the UI thread. Markers are kept in symbols keyed by their position
 * number as text, circle centres in points, and one route line in route; reset takes the view
 * down, and resize lays it over a page element.
 */
package com.soldelio.capacitor.mapbox;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.ValueCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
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
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin()
// The map view hands its map to this plugin through onMapReady.
public class Mapbox extends Plugin implements OnMapReadyCallback {
    /**
     * Set by create and set to null by reset; most plugin methods check it first and reject or
     * retry while it is null.
     */
    private MapView mapView;
    /**
     * Given by onMapReady and set back to null by create, so a map from an earlier view is never
     * reused.
     */
    private MapboxMap mapboxMap;
    /**
     * Holds the instance that getInstance returns for the token passed to create.
     */
    private com.mapbox.mapboxsdk.Mapbox mapBox;
    /**
     * Created together with lineManager in initManagers, so when this one is non-null both are.
     */
    private SymbolManager symbolManager;
    private LineManager lineManager;
    /**
     * The loaded style; addLayer reads its sources and adds circle sources and fill layers to it.
     */
    private Style style;
    /**
     * Element id that resize looks up in the page to place the map view over it.
     */
    private String container = "";
    private String mapId = "";
    /**
     * Icons that create hands in by name, added to each style that loads.
     */
    private JSObject images = new JSObject();
    /**
     * The line last drawn by addSource; addSource deletes it at the start of every call, and reset
     * deletes it too.
     */
    Line route;
    /**
     * Circle centres recorded by addSource for ids starting with source_circle; addLayer looks
     * them up by id.
     */
    List<PointSource> points = new ArrayList<>();
    /**
     * One entry per addMarker call, matched by the position number as a string; the same position
     * may appear more than once.
     */
    List<PositionSymbol> symbols = new ArrayList<>();

    @PluginMethod()
    public void echo(PluginCall call) {
        // A missing value key yields null here, and the reply still succeeds.
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.success(ret);
    }

    @PluginMethod()
    public void create(final PluginCall call) {
        final String token = call.getString("token");
        // Defaults to an empty object, so a map created without images loads its style with no
        // extra icons.
        final JSObject images = call.getObject("images", new JSObject());
        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The access token has to be set on the SDK instance before the map view is built.
                self.mapBox = com.mapbox.mapboxsdk.Mapbox.getInstance(self.getContext(), token);
                self.container = call.getString("container", "");
                self.images = images;
                // A new map view gets its own map, style and managers once the map is ready.
                self.mapboxMap = null;
                self.style = null;
                self.symbolManager = null;
                self.lineManager = null;
                // Each create builds a fresh view; the fields cleared above are filled again by
                // onMapReady and initManagers.
                self.mapView = new MapView(self.getContext());
                // The map view lies over the web view; resize places it on the container element.
                ((CoordinatorLayout) self.getBridge().getWebView().getParent()).addView(self.mapView);
                // The map arrives later on onMapReady, so the call succeeds before markers or
                // layers can be added; those methods retry until the managers exist.
                self.mapView.getMapAsync(self);
                call.success();
            }
        });
    }

    @Override
    public void onMapReady(final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        final Mapbox self = this;
        // Every map loads this fixed outdoors style; downloadMap uses the same style URL for
        // offline regions.
        mapboxMap.setStyle("mapbox://styles/mapbox/outdoors-v11", new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                self.style = style;
                Iterator<String> names = self.images.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    try {
                        // Each name in images becomes an icon id that markers use through
                        // withIconImage, such as pin-dark or myposition; an image whose SVG fails
                        // to parse is logged and skipped, and the rest are still added.
                        style.addImage(name, imageFromString(self.images.getString(name)));
                    } catch (SVGParseException e) {
                        e.printStackTrace();
                    }
                }
                // By now create has set mapView and this method set mapboxMap and style, so this
                // call builds the managers.
                self.initManagers();
            }
        });
    }

    /**
     * Makes the marker and line managers once the map view, the map and its style exist. Until
     * then it does nothing, and its callers retry.
     */
    private void initManagers() {
        // The null check on symbolManager keeps a second call from replacing managers and their
        // symbols.
        if (mapView != null && mapboxMap != null && style != null && symbolManager == null) {
            symbolManager = new SymbolManager(mapView, mapboxMap, style);
            lineManager = new LineManager(mapView, mapboxMap, style);
        }
    }

    @PluginMethod()
    public void show(final PluginCall call) {
        // Rejected at once when no view exists; the check inside the runnable covers a reset that
        // runs before the runnable does.
        if (mapView == null) {
            call.reject("Map not created");
            return;
        }

        System.out.println("Showing map (native)");

        // The view can only be changed on the UI thread.
        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (self.mapView != null) {
                    // VISIBLE undoes hide without rebuilding the map or its markers.
                    self.mapView.setVisibility(View.VISIBLE);
                    call.success();
                } else {
                    call.reject("Map not created");
                }
            }
        });
    }

    @PluginMethod()
    public void downloadMap(final PluginCall call) throws JSONException {
        String token = call.getString("token");
        JSArray jbounds;
        // Each entry is a [longitude, latitude] pair; for example [[10.0, 47.0], [10.1, 47.0],
        // [10.1, 47.1], [10.0, 47.0]] gives four points in that order.
        jbounds = call.getArray("bounds");
        List<Point> boundPoints = new ArrayList<Point>();
        for (int i = 0; i < jbounds.length(); i++) {
            JSONArray pair = jbounds.getJSONArray(i);
            System.out.println("We have here: ");
            System.out.println(pair);
            // A pair whose first entry is null or not a number is skipped, so the rest of the ring
            // is still used.
            if (pair.isNull(0) || Double.isNaN(pair.optDouble(0))) {
                continue;
            }
            double lat = pair.getDouble(1);
            double lng = pair.getDouble(0);
            boundPoints.add(Point.fromLngLat(lng, lat));
        }
        List<List<Point>> list = new ArrayList<>();
        // The points form the single outer ring of the polygon, with no holes.
        list.add(boundPoints);

        Polygon polygon = Polygon.fromLngLats(list);

        // Tiles for the outdoors style inside the polygon are fetched from zoom 14 to 19, at the
        // screen's pixel density so they match what the device draws.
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
                // The token is set before OfflinePlugin starts, since downloads need an SDK
                // instance with a token.
                com.mapbox.mapboxsdk.Mapbox.getInstance(self.getContext(), token);
                // The download notification returns to the current activity class when tapped.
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
                OfflinePlugin.getInstance(self.getContext())
                        .startDownload(offlineDownloadOptions);
                // Success means the download was started, not that it finished.
                call.success();
            }
        });
    }

    @PluginMethod()
    public void hide(final PluginCall call) {
        if (mapView == null) {
            call.reject("Map not created");
            return;
        }

        System.out.println("Hiding map (native)");

        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (self.mapView != null) {
                    // INVISIBLE keeps the view in the layout, so show can bring it back unchanged.
                    self.mapView.setVisibility(View.INVISIBLE);
                    call.success();
                } else {
                    call.reject("Map not created");
                }
            }
        });
    }

    @PluginMethod()
    public void flyTo(final PluginCall call) {
        if (mapView == null) {
            call.reject("Map not created");
            return;
        }

        JSArray coordinates = call.getArray("coordinates");
        // Zoom defaults to 15 when the call has no zoom option.
        final double zoomFinal = call.hasOption("zoom") ? call.getDouble("zoom") : 15;

        // Coordinates come as [longitude, latitude]:
        if (coordinates.length() == 2) {
            final Mapbox self = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Latitude is index 1 and longitude index 0; for example [8.54, 47.37]
                        // targets latitude 47.37, longitude 8.54.
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)))  // Sets the new camera position
                                .zoom(zoomFinal) // Sets the zoom
                                .build();

                        // mapView can exist before onMapReady has run, so the map itself is
                        // checked separately.
                        if (self.mapboxMap == null) {
                            call.reject("Map not ready");
                            return;
                        }
                        // Animates the camera to the target over 500 ms; the call succeeds once
                        // the animation starts.
                        self.mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);
                        call.success();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        call.reject(e.getMessage());
                    }
                }
            });
        } else {
            call.reject("Coordinates must be [longitude, latitude]");
        }
    }

    @PluginMethod()
    public void updateMarker(final PluginCall call) {
        // Until create has run and the managers exist, the call is posted again every 200 ms with
        // no limit on tries.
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
            // Reads the keys pos and status, while addMarker and removeMarker read position;
            // coordinates are not checked here.
            if (call.hasOption("pos") && call.hasOption("status")) {
                final JSArray coordinates = call.getArray("coordinates");
                final int position = call.getInt("pos");
                System.out.println("have the position: " + position);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView == null) {
                            call.reject("Map not created");
                            return;
                        }
                        int status = call.getInt("status");
                        System.out.println("Update Marker: " + position + " status: " + status);
                        String pos = position + "";

                        String markerUrl = "pin-dark";
                        String text = pos;

                        float iconSize = 2f;

                        // Position -1 is the user's own marker and always gets status 5 whatever
                        // status was sent.
                        if (position == -1) {
                            text = " ";
                            status = 5; // my position
                        }

                        // Status picks the icon, label and size; for example 1 gives pin-playing,
                        // no label, size 0.5, 3 gives pin-green labelled with the position at size
                        // 2, and 9, 10, 11 and unknown values keep pin-dark with the position
                        // label at size 2.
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

                        // Every entry with this position is changed; when none matches, nothing is
                        // drawn and the call still succeeds.
                        for (PositionSymbol p : symbols) {
                            if (p.position.equals(pos)) {
                                p.symbol.setTextField(text);
                                System.out.println("Updating " + pos + " to " + markerUrl + " text: " + text + " visible: " + p.visible);
                                p.symbol.setIconImage(markerUrl);
                                p.symbol.setIconSize(iconSize);
                                try {
                                    // Bad coordinates are logged and the symbol keeps its old
                                    // place while the other changes still apply.
                                    p.symbol.setLatLng(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Pushes the changed properties of the symbol object to the map.
                                symbolManager.update(p.symbol);
                                if (status != 11) {
                                    if (!p.visible) {
                                        // A hidden marker was deleted from the manager, so it is
                                        // drawn again as a new symbol at the place just set, and
                                        // the entry's symbol is replaced.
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
                                        // The symbol object stays in the entry, so later updates
                                        // can move it and a status other than 11 recreates it.
                                        symbolManager.delete(p.symbol);
                                        p.visible = false;
                                    }
                                }
                            }
                        }
                        call.success();
                    }
                });
            } else {
                System.out.println("No position or status given for update");
                call.reject("No position or status given for update");
                return;
            }
        }
    }

    @PluginMethod()
    public void fitBounds(final PluginCall call) {
        if (mapView == null) {
            System.out.println("Not fitting bounds since map is not here yet.");
            call.reject("Map not created");
            return;
        }

        // With no markers yet, the call keeps retrying every 200 ms until addMarker has added one.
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
                        call.reject("Map not created");
                        return;
                    }

                    // Checked again because a reset can clear symbols between the post and this
                    // run.
                    if (symbols.size() == 0) {
                        System.out.println("no symbols 3");
                        call.reject("No markers");
                        return;
                    }

                    // Example: markers at (47.0, 8.0), (47.2, 8.3) and (46.9, 8.1) give bounds
                    // from 46.9 to 47.2 latitude and 8.0 to 8.3 longitude.
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    int shown = 0;
                    for (PositionSymbol symbol : symbols) {
                        // A hidden marker's symbol is off the map, so it is left out.
                        if (!symbol.visible) {
                            continue;
                        }
                        shown++;
                        LatLng latLng = symbol.symbol.getLatLng();
                        System.out.println("Adding bounds: " + symbol.position + ": " + latLng.getLatitude() + "," + latLng.getLongitude());
                        boundsBuilder.include(latLng);
                    }
                    // The camera only moves when more than two markers are shown. With two or
                    // fewer, the bounds are built but not applied. Padding is 50 and easing lasts
                    // 500 ms.
                    if (shown > 2) {
                        self.mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50), 500);
                    }
                    call.success();
                }
            });
        }
    }

    @PluginMethod()
    public void reset(final PluginCall call) {
        System.out.println("Resetting map");
        if (mapView == null) {
            call.reject("Map not created");
            return;
        }

        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mapView == null) {
                    call.reject("Map not created");
                    return;
                }
                // Hidden markers were already deleted by updateMarker, and their symbols are
                // passed to delete again here.
                for (PositionSymbol posSymbol : symbols) {
                    symbolManager.delete(posSymbol.symbol);
                }
                if (route != null) {
                    lineManager.delete(route);
                }
                // The points list is not cleared, so circle centres recorded earlier can still be
                // found by addLayer after a new create.
                symbols.clear();

                if (mapView != null) {
                    mapView.setVisibility(View.INVISIBLE);
                    ((CoordinatorLayout) getBridge().getWebView().getParent()).removeView(mapView);
                    // Taken off the page, the map view and its managers are destroyed.
                    if (symbolManager != null) {
                        // The managers keep these destroyed instances until create sets them to
                        // null for the next view.
                        symbolManager.onDestroy();
                        lineManager.onDestroy();
                    }
                    // The view is destroyed rather than kept, so a later create builds a new view
                    // and map.
                    mapView.onDestroy();
                    // With mapView null, later calls to show, hide, flyTo and reset are rejected
                    // at once. updateMarker and addLayer instead keep retrying until it is set again.
                    mapView = null;
                }
                call.success();
            }
        });
    }

    private Polygon getTurfPolygon(Point centerPoint, double radius, int steps, String units) {
        // The circle is a polygon with steps vertices around centerPoint, radius given in units.
        return TurfTransformation.circle(centerPoint, radius, steps, units);
    }

    public static int getLineNumber() {
        // Index 2 skips getStackTrace and this method, so the number reported is the line of the
        // caller.
        return Thread.currentThread().getStackTrace()[2].getLineNumber();
    }

    @PluginMethod()
    public void addLayer(final PluginCall call) {
        // Each log line carries the caller's line number from getLineNumber, which traces how far
        // the call got.
        System.out.println("addLayer: " + getLineNumber());
        // Only a missing view triggers a retry here; the style and managers are not checked.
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
                        call.reject("Map not created");
                        return;
                    }
                    System.out.println("Adding a new layer: " + call.getString("type") + call);
                    // Only the type circle draws anything; any other type succeeds without
                    // changing the map.
                    if (call.getString("type").equals("circle")) {
                        System.out.println("Adding a new circle now");
                        // Find the point source the circle is centred on.
                        boolean foundSource = false;
                        for (int iPoint = 0; iPoint < self.points.size(); iPoint++) {
                            PointSource ps = self.points.get(iPoint);
                            // The source option names a point recorded by addSource; if two
                            // entries share that id, each is handled.
                            if (ps.id.equals(call.getString("source"))) {
                                foundSource = true;
                                System.out.println("Found the correct source");
                                Point point = Point.fromLngLat(ps.lng, ps.lat);
                                GeoJsonSource source = new GeoJsonSource(call.getString("source"), Feature.fromGeometry(point));
                                Double radius = call.getDouble("radius");
                                // A radius of 50 gives a 100-step polygon whose vertices lie about
                                // 50 metres from the point.
                                Polygon p = getTurfPolygon(
                                        point,
                                        radius,
                                        100,
                                        "meters"
                                );
                                // All coordinates of the circle are collected into one LineString
                                // and used as the outer ring of a new polygon with no holes.
                                Polygon pNew = Polygon.fromOuterInner(LineString.fromLngLats(
                                        TurfMeta.coordAll(p, false
                                        )
                                ));
                                // Replaces the point feature the source was created with, so the
                                // source holds the circle polygon.
                                source.setGeoJson(pNew);
                                List<Source> sources = style.getSources();
                                boolean sourceFound = false;
                                for (int i = 0; i < sources.size(); i++) {
                                    Source s = sources.get(i);
                                    if (s.getId().equals(call.getString("source"))) {
                                        sourceFound = true;
                                        System.out.println("Found the source, no need to add again.");
                                    }
                                }
                                // When the style already has a source with this id, neither source
                                // nor layer is added, so an existing circle keeps its old radius.
                                if (sourceFound == false) {
                                    System.out.println("Source is removed and we are ready, try now.");
                                    self.style.addSource(source);
                                    FillLayer newLayer =
                                            new FillLayer(call.getString("id"), source.getId());
                                    newLayer.setProperties(
                                            PropertyFactory.fillColor(Color.parseColor("#FFB601")),
                                            PropertyFactory.fillOpacity(0.2f)

                                    );
                                    self.style.addLayer(newLayer);
                                }
                            }
                        }
                        // Rejected only when no recorded point had the given id.
                        if (!foundSource) {
                            System.out.println("cannot find the source");
                            call.reject("Cannot find the source");
                            return;
                        }
                    }
                    call.success();
                }
            });
        }
    }

    @PluginMethod()
    public void addSource(final PluginCall call) {
        // Posts a retry every 200 ms until both the view and the line manager exist.
        if(lineManager == null || mapView == null) {
            System.out.println("addSource2: "+getLineNumber());
            initManagers();
            final Handler handler = new Handler();
            System.out.println("addSource3: "+getLineNumber());
            final Mapbox self = this;
            handler.postDelayed(new Runnable() {
                public void run() {
                    System.out.println("addSource3: "+getLineNumber());

                    self.addSource(call);}
            }, 200);
            return;
        }
        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                System.out.println("addSource4: " + getLineNumber());
                if(mapView == null) {
                    call.reject("Map not created");
                    return;
                }
                JSONArray coordinates = null;

                // The old route is deleted on every call, including calls that only record a
                // circle centre.
                if(self.route != null) {
                    lineManager.delete(self.route);
                }

                System.out.println("addSource: "+getLineNumber());
                final String id = call.getString("id");
                // Example: source_circle_3 is 15 characters with the prefix source_circle, so it
                // is stored as a point; source_route does not match and is drawn as a line.
                if(id.length()>=13&&id.substring(0,13).equals("source_circle")) {
                    try {
                        JSONObject data = call.getObject("data");
                        // Expects a feature collection and reads only the first feature's
                        // [longitude, latitude] coordinates.
                        coordinates = data.getJSONArray("features")
                                .getJSONObject(0)
                                .getJSONObject("geometry")
                                .getJSONArray("coordinates");
                        System.out.println("Adding new point Coordinates: "+coordinates.length());

                        // Latitude is passed first and longitude second; a repeated id adds
                        // another entry rather than replacing the first.
                        PointSource ps = new PointSource(coordinates.getDouble(1),coordinates.getDouble(0), id);
                        points.add(ps);
                        call.success();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        call.reject(e.getMessage());
                    }
                    return;
                }
                try {
                    JSObject data = call.getObject("data");
                    // Expects a single feature whose geometry coordinates are a list of
                    // [longitude, latitude] pairs; a missing key ends in the reject below.
                    coordinates = data.getJSObject("geometry").getJSONArray("coordinates");
                    System.out.println("Coordinates: "+coordinates.length());
                    List<LatLng> routePoints = new ArrayList<>();

                    for(int i=0;i<coordinates.length();i++) {
                        JSONArray coords = coordinates.getJSONArray(i);
                        double lat = coords.getDouble(1);
                        double lng = coords.getDouble(0);
                        // For example [[8.5, 47.3], [8.6, 47.4]] gives a red line from latitude
                        // 47.3 to 47.4.
                        routePoints.add(new LatLng(lat,lng));
                    }

                    LineOptions lineOptions = new LineOptions()
                            .withLatLngs(routePoints)
                            .withLineColor("red");


                    // Only the newest line is kept in route, so the next call can delete it.
                    self.route = lineManager.create(lineOptions);
                    call.success();

                } catch (JSONException e) {
                    e.printStackTrace();
                    call.reject(e.getMessage());
                }
            }
        });
    }

    @PluginMethod()
    public void removeMarker(final PluginCall call) {
        if(mapView == null) {
            call.reject("Map not created");
            return;
        }
        // The first check covers a missing view; this one rejects a view whose managers are not
        // built yet, without retrying.
        if(mapView == null || symbolManager == null) {
            call.reject("Map not ready");
            return;
        }
        if(call.hasOption("position")&&call.hasOption("status")) {
            // Remove the old one first
            int pos = call.getInt("position");
            int status = call.getInt("status");
            // On the UI thread, like addMarker, so the map and the list change in call order.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Every entry with the position is deleted from the map; the entries stay in
                    // symbols with their visible flag unchanged.
                    for(PositionSymbol sym: symbols) {
                        if(sym.position.equals(""+pos)) {
                            symbolManager.delete(sym.symbol);
                        }
                    }
                    call.success();
                }
            });
        } else {
            call.reject("No position or status given");
        }
    }

    @PluginMethod()
    public void addMarker(final PluginCall call) {

        // Like updateMarker, the call posts itself again every 200 ms until the view and managers
        // exist.
        if(mapView == null || symbolManager == null) {
            initManagers();
            final Handler handler = new Handler();
            final Mapbox self = this;
            handler.postDelayed(new Runnable() {
                public void run() {
                    self.addMarker(call);
                }
            }, 200);
            return;
        }
        // Position and status are required, but coordinates are read without a check.
        if(!call.hasOption("position")||!call.hasOption("status")) {
            call.reject("No position or status given");
            return;
        }
        JSArray coordinates = call.getArray("coordinates");
        final int position = call.getInt("position");
        final int status = call.getInt("status");

        if(symbolManager == null) {
            initManagers();
            final Handler handler = new Handler();
            final Mapbox self = this;
            handler.postDelayed(new Runnable() {
                public void run() {
                    self.addMarker(call);
                }
            }, 200);
            return;
        }

        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            // Same icon table as updateMarker, but status 11 and position -1 get no special case,
            // so both show pin-dark with the number as label.
            String image = "pin-dark";
                    float scale = 2;
                    String txt = (""+position);
                    // Pick icon, label and size by status
                    if(status == 1)
                    {
                        image = "pin-playing";
                        txt = "";
                        scale = 0.5f;
                    }
                    else if(status == 2)
                    {
                        image = "pin-light";
                        txt = "";
                        scale = 2f;
                    }
                    else if(status == 3)
                    {
                        image = "pin-green";
                        scale=2f;
                    }
                    else if(status == 4)
                    {
                        image = "pin-flag";
                        scale=0.5f;

                    }
                    else if(status == 12)
                    {
                        txt = "S";
                    }
                    else if(status == 5)
                    {
                        image = "myposition";
                        txt = "";
                        scale = 2f;
                    }
                    else if(status == 9)
                    {
                    }
                    else if(status == 10)
                    {
                    }
                    System.out.println("Marker: " + position + " status: " + status);

                    try {
                        // Coordinates are [longitude, latitude], and labels use text size 8.
                        Symbol symbol = symbolManager.create(new SymbolOptions()
                                .withLatLng(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)))
                                .withIconImage(image)
                                .withTextField(txt)
                                .withDraggable(false)
                                .withTextSize(8f)
                                .withIconSize(scale));
                        // The position is stored as text so updateMarker and removeMarker can
                        // match it against their own numbers.
                        symbols.add(new PositionSymbol(symbol,""+position));
                        call.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        call.reject(e.getMessage());
                    }
                }
        });
    }

    @PluginMethod()
    public void resize(final PluginCall call) {

        if(mapView == null) {
            call.reject("Map not created");
            return;
        }
        System.out.println("A: function f(){ var r = document.getElementById('"+container+"').getBoundingClientRect(); return '{\"x\":\"'+r.left+'\",\"y\":\"'+r.top+'\",\"w\":\"'+r.width+'\",\"h\":\"'+r.height+'\"}'; } f();");
        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // The script returns the container's bounding rectangle as a JSON string whose x,
                // y, w and h are strings; a missing element makes the script throw.
                self.getBridge().getWebView().evaluateJavascript("function f(){ var r = document.getElementById('" + container + "').getBoundingClientRect(); return '{\"x\":\"'+r.left+'\",\"y\":\"'+r.top+'\",\"w\":\"'+r.width+'\",\"h\":\"'+r.height+'\"}'; } f();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // The result comes back JSON-encoded, wrapped in quotes with escaped inner
                        // quotes; removing backslashes and the outer quotes leaves plain JSON,
                        // such as {"x":"0","y":"56","w":"360","h":"300"}.
                        String r = s.replace("\\", "").substring(1);
                        r = r.substring(0, r.length() - 1);
                        double x = 0, y = 0, w = 0, h = 0;
                        // Unparseable text, such as the null result for a missing element, leaves
                        // all four at zero, which is rejected below.
                        try {
                            JSONObject rect = new JSONObject(r);
                            x = Double.parseDouble(rect.getString("x"));
                            y = Double.parseDouble(rect.getString("y"));
                            w = Double.parseDouble(rect.getString("w"));
                            h = Double.parseDouble(rect.getString("h"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(w>0&&h>0) {
                            System.out.printf("We have now: %s x: %s y: %s w: %s h: %s%n", r,
                                    (int) (x), (int) (y), (int) (w), (int) (h));

                            // some adjustements to that we can find the element on the screen
                            DisplayMetrics metrics = new DisplayMetrics();
                            self.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int screenWidth = metrics.widthPixels;

                            // Example: a 1080-pixel screen and w 360 give a ratio of 3, so the
                            // view becomes 1080 wide, 900 high for h 300, with a top margin of 168
                            // for y 56.
                            double ratioWidth = screenWidth / w;
                            System.out.println("System width: " + screenWidth + "w:" + w);

                            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) self.mapView.getLayoutParams();
                            // Since the ratio is screenWidth / w, the width always comes out equal
                            // to the screen width.
                            layoutParams.width = (int) (w * ratioWidth);
                            layoutParams.height = (int) (h * ratioWidth);
                            // Only left and top margins are set, placing the view's top-left
                            // corner over the element.
                            layoutParams.setMargins((int) (x * ratioWidth), (int) (y * ratioWidth), 0, 0);
                            System.out.println("Adjusting margins");
                            self.mapView.setLayoutParams(layoutParams);
                            call.success();
                        } else {
                            call.reject("Cannot find the container");
                        }
                    }
                });
            }
        });
    }

    public static Bitmap imageFromString(String source) throws SVGParseException {
        float newWidth, newHeight;

        // The source has the form type,data; text before the first comma picks the decoder, and a
        // source without a comma makes substring throw StringIndexOutOfBoundsException.
        String gifOrSVG = source.substring(0, source.indexOf(","));
        String base64Data = source.substring(source.indexOf(",") + 1);

        // Only the exact prefix gif goes through BitmapFactory, which decodes any bitmap format it
        // supports; every other prefix is treated as SVG.
        if(gifOrSVG.equals("gif")) {
            // decode base64 data as a bitmap
            byte[] imageAsBytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        } else {
            byte[] svgBytes = Base64.decode(base64Data.getBytes(), Base64.DEFAULT);
            String svgText = new String(svgBytes, StandardCharsets.UTF_8);

            SVG svg = SVG.getFromString(svgText);

            // The library reports -1 for a size it cannot find, and the missing side then defaults
            // to 500 pixels.
            if (svg.getDocumentWidth() != -1) {
                newWidth = svg.getDocumentWidth();
            } else {
                newWidth = 500;
            }

            if (svg.getDocumentHeight() != -1) {
                newHeight = svg.getDocumentHeight();
            } else {
                newHeight = 500;
            }

            // Create a canvas to draw onto
            Bitmap newBMP = Bitmap.createBitmap((int)Math.ceil(newWidth),(int)Math.ceil(newHeight), Bitmap.Config.ARGB_8888);
            Canvas bmpcanvas = new Canvas(newBMP);
            // Render svg to canvas
            svg.renderToCanvas(bmpcanvas);
            return newBMP;
        }
    }
}
