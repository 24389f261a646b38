/*
 * Drives the Mapbox plugin through the page's bridge, one call at a time, and checks each effect
 * by reading the plugin's private fields through reflection and the map objects they point to.
 * Before each test, createMap starts the activity and creates a map with two images, one GIF and
 * one SVG. PageCalls.call runs the queued plugin-thread and main-thread work before returning, so
 * callbacks posted to the main looper have run by the time a test looks. Answers are read from the
 * last script evaluated on the WebView, so each answer check must come straight after the call it
 * judges.
 */
package com.soldelio.capacitor.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineGeometryRegionDefinition;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.turf.TurfMeasurement;
import com.priretor.MainActivity;
import com.priretor.PageCalls;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MapboxTest {
    /**
     * Image strings are a format word, a comma, then base64 data; the tests read this one back as
     * 1 pixel wide and 1 pixel high.
     */
    static final String GIF = "gif,R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    PageCalls page;
    Mapbox plugin;
    /**
     * The create call's answer, kept so a test can check that map creation resolved.
     */
    String created;

    /**
     * Builds an SVG image string in the same format-comma-base64 form; the attributes decide
     * whether the drawing declares its own size, and the 5 by 5 rect gives it content either way.
     */
    static String svg(String attributes) {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" " + attributes + "><rect width=\"5\" height=\"5\"/></svg>";
        return "svg," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs before every test, so each one starts from a freshly created map whose style holds
     * pin-dark and pin-green.
     */
    @Before
    public void createMap() {
        page = PageCalls.start();
        plugin = (Mapbox) page.bridge.getPlugin("Mapbox").getInstance();
        created = page.call("create", "{\"token\":\"pk.test\",\"container\":\"map\",\"images\":{\"pin-dark\":\""
                + GIF + "\",\"pin-green\":\"" + svg("width=\"20\" height=\"30\"") + "\"}}");
    }

    /**
     * Reads a private plugin field by name, cast to whatever type the caller assigns it to; a
     * wrong type surfaces as a ClassCastException at that assignment, and a missing field fails
     * the test as an AssertionError.
     */
    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        try {
            Field field = Mapbox.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(plugin);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The WebView's parent, which create is expected to make a CoordinatorLayout that also holds
     * the map view.
     */
    ViewGroup layout() {
        return (ViewGroup) page.bridge.getWebView().getParent();
    }

    MapView mapView() {
        return field("mapView");
    }

    CameraPosition camera() {
        return ((MapboxMap) field("mapboxMap")).getCameraPosition();
    }

    /**
     * The symbols the manager still holds, so a deleted symbol, whether hidden or removed, drops
     * out of this list.
     */
    List<Symbol> shownSymbols() {
        return ((SymbolManager) field("symbolManager")).getAnnotations();
    }

    /** Fails unless the page's last answer settles the given method's call as resolved or not. */
    static void assertAnswer(String method, boolean resolved, String answer) {
        // Requires methodName to be immediately followed by success, so a success flag elsewhere
        // in the answer cannot satisfy it; the answer doubles as the failure message.
        assertTrue(answer, answer.contains("\"methodName\":\"" + method + "\",\"success\":" + resolved));
    }

    /**
     * Adds a marker and fails unless the call resolves; coordinates go longitude first, then
     * latitude.
     */
    void marker(int position, int status, double lng, double lat) {
        assertAnswer("addMarker", true, page.call("addMarker", "{\"position\":" + position + ",\"status\":" + status
                + ",\"coordinates\":[" + lng + "," + lat + "]}"));
    }

    /**
     * Finds the plugin's entry for a position string, hidden entries included; gives null when
     * none matches.
     */
    PositionSymbol symbolAt(String position) {
        for (PositionSymbol p : plugin.symbols) {
            if (p.position.equals(position)) {
                return p;
            }
        }
        return null;
    }

    @Test
    public void createPutsTheMapOverThePageWithItsStyleImagesAndManagers() {
        assertTrue(created, created.contains("\"methodName\":\"create\",\"success\":true"));
        assertTrue(layout() instanceof CoordinatorLayout);
        assertSame(layout(), mapView().getParent());
        // The token passed to create becomes the SDK's global access token.
        assertEquals("pk.test", com.mapbox.mapboxsdk.Mapbox.getAccessToken());

        Style style = field("style");
        // With no style named in the call, create loads the outdoors style.
        assertEquals("mapbox://styles/mapbox/outdoors-v11", style.getUri());
        // pin-dark comes from the GIF, 1 px wide; pin-green comes from the SVG, whose declared
        // height of 30 is kept.
        assertEquals(1, style.getImage("pin-dark").getWidth());
        assertEquals(30, style.getImage("pin-green").getHeight());
        assertNotNull(field("symbolManager"));
        assertNotNull(field("lineManager"));
    }

    @Test
    public void hideAndShowTurnTheMapInvisibleAndVisible() {
        assertAnswer("hide", true, page.call("hide", "{}"));
        // INVISIBLE rather than GONE, so the map keeps its place in the layout while hidden.
        assertEquals(View.INVISIBLE, mapView().getVisibility());
        assertAnswer("show", true, page.call("show", "{}"));
        assertEquals(View.VISIBLE, mapView().getVisibility());
    }

    /**
     * The qualifiers fix the screen at 360 dp wide at xxhdpi, a density of 3, so page pixels scale
     * by 3.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void resizePlacesTheMapOnTheContainerScaledToTheScreenWidth() {
        // resize asks the page for the container's rectangle by evaluating a script; the test
        // answers that script itself by calling its callback.
        page.call("resize", "{}");
        assertTrue(page.webView().getLastEvaluatedJavascript().contains("getElementById('map')"));
        // The page's reply is a JSON string, quoted once more by evaluateJavascript, holding x 0,
        // y 56, w 360 and h 200 in page pixels.
        page.webView().getLastEvaluatedJavascriptCallback()
                .onReceiveValue("\"{\\\"x\\\":\\\"0\\\",\\\"y\\\":\\\"56\\\",\\\"w\\\":\\\"360\\\",\\\"h\\\":\\\"200\\\"}\"");
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mapView().getLayoutParams();
        // Each value is multiplied by 1080 / 360 = 3: a width of 360 becomes 1080, a height of 200
        // becomes 600, and a top of 56 becomes 168.
        assertEquals(1080, params.width);
        assertEquals(600, params.height);
        assertEquals(168, params.topMargin);
        // The answer reaches the page only after the queued work runs, so settle must come before
        // it is read.
        page.settle();
        assertAnswer("resize", true, page.webView().getLastEvaluatedJavascript());

        // The page answers null when it has no such element: the layout stays as it was.
        page.call("resize", "{}");
        page.webView().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(600, ((CoordinatorLayout.LayoutParams) mapView().getLayoutParams()).height);
        page.settle();
        // A missing element also rejects the call.
        assertAnswer("resize", false, page.webView().getLastEvaluatedJavascript());
    }

    @Test
    public void flyToMovesTheCameraToLngLatAtZoom15UnlessGiven() {
        assertAnswer("flyTo", true, page.call("flyTo", "{\"coordinates\":[13.4,52.5]}"));
        // animateCamera sets the camera at once here, so the target can be read straight after the
        // call.
        assertEquals(52.5, camera().target.getLatitude(), 0);
        assertEquals(13.4, camera().target.getLongitude(), 0);
        assertEquals(15, camera().zoom, 0);

        page.call("flyTo", "{\"coordinates\":[13.4,52.5],\"zoom\":9}");
        assertEquals(9, camera().zoom, 0);
    }

    @Test
    public void markersTakeTheLookOfTheirStatusAndHideShowAndGo() {
        marker(1, 0, 13.4, 52.5);
        marker(2, 1, 13.5, 52.6);
        // Position -1 is the user's own marker; its look is checked after an update below.
        marker(-1, 5, 13.6, 52.7);
        Symbol first = symbolAt("1").symbol;
        // Status 0 gives pin-dark at icon size 2 with the position as text; status 1 gives
        // pin-playing at size 0.5.
        assertEquals("pin-dark", first.getIconImage());
        assertEquals("1", first.getTextField());
        assertEquals(2f, first.getIconSize(), 0);
        assertEquals("pin-playing", symbolAt("2").symbol.getIconImage());
        assertEquals(0.5f, symbolAt("2").symbol.getIconSize(), 0);
        assertEquals(52.5, first.getLatLng().getLatitude(), 0);

        // Status 11 hides a marker; another status brings it back, at the new place.
        assertAnswer("updateMarker", true, page.call("updateMarker", "{\"pos\":1,\"status\":11,\"coordinates\":[13.41,52.51]}"));
        // A hidden marker keeps its entry in plugin.symbols, with visible set to false, while its
        // symbol leaves the manager.
        assertFalse(symbolAt("1").visible);
        assertFalse(shownSymbols().contains(first));
        // updateMarker names the marker by pos, whereas addMarker and removeMarker use position.
        page.call("updateMarker", "{\"pos\":1,\"status\":3,\"coordinates\":[13.42,52.52]}");
        Symbol shown = symbolAt("1").symbol;
        assertTrue(symbolAt("1").visible);
        assertTrue(shownSymbols().contains(shown));
        // Status 3 gives pin-green, and the latitude of 52.52 is from this update, not from the
        // hiding one.
        assertEquals("pin-green", shown.getIconImage());
        assertEquals(52.52, shown.getLatLng().getLatitude(), 0);

        // Without a status the update is refused and the marker stays as it was.
        assertAnswer("updateMarker", false, page.call("updateMarker", "{\"pos\":1,\"coordinates\":[13.43,52.53]}"));
        assertEquals(52.52, symbolAt("1").symbol.getLatLng().getLatitude(), 0);

        // Position -1 is the user's own, whatever status is sent.
        page.call("updateMarker", "{\"pos\":-1,\"status\":3,\"coordinates\":[13.6,52.7]}");
        // Position -1 gets the myposition icon and empty text, although status 3 alone would give
        // pin-green.
        assertEquals("myposition", symbolAt("-1").symbol.getIconImage());
        assertEquals("", symbolAt("-1").symbol.getTextField());

        assertAnswer("removeMarker", true, page.call("removeMarker", "{\"position\":2,\"status\":1}"));
        assertFalse(shownSymbols().contains(symbolAt("2").symbol));
        // Removing position 2 leaves markers 1 and -1, so the manager holds 2 symbols, yet the
        // entry for 2 can still be found in plugin.symbols.
        assertEquals(2, shownSymbols().size());

        // A marker removed right after it is added, before either call has run, goes too.
        page.post("addMarker", "{\"position\":4,\"status\":0,\"coordinates\":[13.7,52.8]}");
        page.post("removeMarker", "{\"position\":4,\"status\":0}");
        // Both calls are queued first and run in one settle, so the removal can arrive before the
        // marker has been drawn.
        page.settle();
        assertFalse(shownSymbols().contains(symbolAt("4").symbol));
    }

    @Test
    public void fitBoundsCentresTheCameraOnlyWithMoreThanTwoMarkers() {
        marker(1, 0, 10, 50);
        marker(2, 0, 12, 54);
        page.call("fitBounds", "{}");
        // With only two markers the camera stays at its starting latitude of 0.
        assertEquals(0, camera().target.getLatitude(), 0);

        marker(3, 0, 11, 51);
        assertAnswer("fitBounds", true, page.call("fitBounds", "{}"));
        // Three markers span latitudes 50 to 54 and longitudes 10 to 12, so centring on their
        // bounds gives 52 and 11.
        assertEquals(52, camera().target.getLatitude(), 1e-9);
        assertEquals(11, camera().target.getLongitude(), 1e-9);
    }

    @Test
    public void addSourceKeepsCirclePointsAndDrawsOneRedRoute() {
        String route = "{\"id\":\"route\",\"data\":{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\","
                + "\"coordinates\":[[13.4,52.5],[13.5,52.6]]}}}";
        assertAnswer("addSource", true, page.call("addSource", route));
        // The second route replaces the first; the replace turns it into three points, the last at
        // latitude 52.8.
        page.call("addSource", route.replace("13.5,52.6", "13.6,52.7],[13.7,52.8"));
        List<Line> lines = ((LineManager) field("lineManager")).getAnnotations();
        assertEquals(1, lines.size());
        // plugin.route is the single line the manager holds.
        assertSame(plugin.route, lines.get(0));
        assertEquals("red", lines.get(0).getLineColor());
        assertEquals(3, lines.get(0).getLatLngs().size());
        assertEquals(52.8, lines.get(0).getLatLngs().get(2).getLatitude(), 0);

        // A circle's point source is kept, and the route goes.
        page.call("addSource", "{\"id\":\"source_circle_7\",\"data\":{\"type\":\"FeatureCollection\",\"features\":"
                + "[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}]}}");
        // The circle source's one point is kept under its id, with GeoJSON's
        // longitude-then-latitude split into separate lat and lng fields.
        PointSource point = plugin.points.get(0);
        assertEquals("source_circle_7", point.id);
        assertEquals(52.5, point.lat, 0);
        assertEquals(13.4, point.lng, 0);
        assertTrue(((LineManager) field("lineManager")).getAnnotations().isEmpty());
    }

    @Test
    public void addLayerDrawsAnAmberCircleOfTheRadiusOncePerSource() {
        page.call("addSource", "{\"id\":\"source_circle_7\",\"data\":{\"type\":\"FeatureCollection\",\"features\":"
                + "[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}]}}");
        assertAnswer("addLayer", true, page.call("addLayer", "{\"type\":\"circle\",\"id\":\"circle_7\",\"source\":\"source_circle_7\",\"radius\":50}"));
        // A second layer with the same id changes nothing: one source and one layer remain, still
        // with the 50 m radius.
        page.call("addLayer", "{\"type\":\"circle\",\"id\":\"circle_7\",\"source\":\"source_circle_7\",\"radius\":90}");

        Style style = field("style");
        assertEquals(1, style.getSources().size());
        Polygon circle = (Polygon) ((GeoJsonSource) style.getSources().get(0)).getGeoJson();
        // Every vertex of the circle polygon lies 50 m from the centre, to within half a metre.
        for (Point p : circle.outer().coordinates()) {
            assertEquals(50, TurfMeasurement.distance(Point.fromLngLat(13.4, 52.5), p, "meters"), 0.5);
        }
        assertEquals(1, style.getLayers().size());
        FillLayer layer = (FillLayer) style.getLayers().get(0);
        assertEquals("circle_7", layer.getId());
        assertEquals("source_circle_7", layer.getSourceId());
        // The colour is a fully opaque ARGB int; transparency comes from fill-opacity instead.
        assertEquals(0xFFFFB601, layer.getProperty("fill-color"));
        assertEquals(0.2f, layer.getProperty("fill-opacity"));

        // A layer whose source was never added is rejected.
        assertAnswer("addLayer", false, page.call("addLayer", "{\"type\":\"circle\",\"id\":\"c\",\"source\":\"source_circle_8\",\"radius\":50}"));
    }

    @Test
    public void resetClearsMarkersAndRouteAndTakesTheMapOffThePage() {
        marker(1, 0, 13.4, 52.5);
        // A route given with only geometry and coordinates, with no type fields.
        page.call("addSource", "{\"id\":\"route\",\"data\":{\"geometry\":{\"coordinates\":[[13.4,52.5],[13.5,52.6]]}}}");
        // The managers and the view are captured before reset, because reset clears the plugin's
        // fields.
        SymbolManager symbols = field("symbolManager");
        LineManager lines = field("lineManager");
        MapView mapView = mapView();

        assertAnswer("reset", true, page.call("reset", "{}"));
        assertTrue(symbols.getAnnotations().isEmpty());
        assertTrue(lines.getAnnotations().isEmpty());
        assertTrue(plugin.symbols.isEmpty());
        // The view leaves the layout and the plugin forgets it, so a later show is rejected.
        assertNull(mapView.getParent());
        assertNull(mapView());
        assertAnswer("show", false, page.call("show", "{}"));
    }

    @Test
    public void downloadMapStartsTheOfflineDownloadOfTheBounds() {
        // The second corner has a null longitude; the ring checked below has four points, so that
        // corner is dropped and the given third corner, 13.5 and 52.5, becomes index 1.
        assertAnswer("downloadMap", true, page.call("downloadMap", "{\"token\":\"pk.download\",\"bounds\":"
                + "[[13.4,52.5],[null,52.6],[13.5,52.5],[13.5,52.6],[13.4,52.5]]}"));
        List<OfflineDownloadOptions> downloads = OfflinePlugin.getInstance(page.activity).getActiveDownloads();
        OfflineDownloadOptions download = downloads.get(downloads.size() - 1);
        OfflineGeometryRegionDefinition definition = download.definition();
        List<Point> ring = ((Polygon) definition.getGeometry()).outer().coordinates();
        assertEquals(4, ring.size());
        assertEquals(52.5, ring.get(1).latitude(), 0);
        assertEquals(13.5, ring.get(1).longitude(), 0);
        // The download covers zoom levels 14 to 19, with the screen's density as its pixel ratio.
        assertEquals(14, definition.getMinZoom(), 0);
        assertEquals(19, definition.getMaxZoom(), 0);
        assertEquals(page.activity.getResources().getDisplayMetrics().density, definition.getPixelRatio(), 0);
        // The token sent with the download replaces the one given to create.
        assertEquals("pk.download", com.mapbox.mapboxsdk.Mapbox.getAccessToken());
        // The download's notification leads back to MainActivity.
        assertEquals(MainActivity.class.getName(), download.notificationOptions().returnActivity());
    }

    @Test
    public void imageFromStringDecodesGifAndSvgWith500AsTheMissingSize() throws Exception {
        // Called directly, without going through the bridge.
        assertEquals(1, Mapbox.imageFromString(GIF).getHeight());
        Bitmap sized = Mapbox.imageFromString(svg("width=\"20\" height=\"30\""));
        assertEquals(20, sized.getWidth());
        assertEquals(30, sized.getHeight());
        // An SVG with only a viewBox and no width or height is drawn at 500 by 500.
        Bitmap unsized = Mapbox.imageFromString(svg("viewBox=\"0 0 5 5\""));
        assertEquals(500, unsized.getWidth());
        assertEquals(500, unsized.getHeight());
    }

    @Test
    public void getLineNumberGivesTheCallersLine() {
        // Both sides must sit on one line to match, so splitting this statement across lines would
        // fail the test.
        assertEquals(new Throwable().getStackTrace()[0].getLineNumber(), Mapbox.getLineNumber());
    }
}
