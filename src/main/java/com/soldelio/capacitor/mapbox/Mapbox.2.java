package com.soldelio.capacitor.mapbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.getcapacitor.JSArray;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin
public class Mapbox extends Plugin implements OnMapReadyCallback {

    private String container = "";
    private LineManager lineManager;
    private SymbolManager symbolManager;

    private MapView mapView;
    Line route;
    List<PointSource> points = new ArrayList<>();
    List<PositionSymbol> symbols = new ArrayList<>();

    @PluginMethod()
    public void addSource(final PluginCall call) {
        // Both managers must exist before drawing. initManagers runs again, then the whole call is
        // retried every 200 ms on the caller's looper until both are set, with no cap on retries.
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
                    return;
                }
                JSONArray coordinates = null;

                // This runs for every call, so a source_circle call also removes the current route
                // without drawing a new one.
                if(self.route != null) {
                    lineManager.delete(self.route);
                }

                System.out.println("addSource: "+getLineNumber());
                final String id = call.getString("id");
                // The length check keeps substring from throwing on ids shorter than the
                // 13-character prefix.
                if(id.length()>=13&&id.substring(0,13).equals("source_circle")) {
                    try {
                        JSONObject data = call.getObject("data");
                        // Only the first feature is read. Further features in the collection are
                        // ignored.
                        coordinates = data.getJSONArray("features")
                                .getJSONObject(0)
                                .getJSONObject("geometry")
                                .getJSONArray("coordinates");
                        System.out.println("Adding new point Coordinates: "+coordinates.length());

                        // GeoJSON stores positions as [lng, lat], so index 1 is the latitude.
                        PointSource ps = new PointSource(coordinates.getDouble(1),coordinates.getDouble(0), id);
                        points.add(ps);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
                    JSONObject data = call.getObject("data");
                    // The geometry is expected to be a list of [lng, lat] pairs, as in a
                    // LineString.
                    coordinates = data.getJSObject("geometry").getJSONArray("coordinates");
                    System.out.println("Coordinates: "+coordinates.length());
                    List<LatLng> points = new ArrayList<>();

                    for(int i=0;i<coordinates.length();i++) {
                        JSONArray coords = coordinates.getJSONArray(i);
                        double lat = coords.getDouble(1);
                        double lng = coords.getDouble(0);
                        points.add(new LatLng(lat,lng));
                    }

                    List<List<LatLng>> pp = new ArrayList<>();
                    pp.add(points);

                    LineOptions ppp = new LineOptions()
                            .withLatLngs(points)
                            .withLineColor("red");


                    // Only the latest line is kept, and the next addSource deletes it.
                    self.route = lineManager.create(ppp);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @PluginMethod()
    public void removeMarker(final PluginCall call) {
        if(mapView == null) {
            return;
        }
        if(mapView == null || symbolManager == null) {
            return;
        }
        if(call.hasOption("position")&&call.hasOption("status")) {
            // Remove the old one first
            int pos = call.getInt("position");
            int status = call.getInt("status");
            for(PositionSymbol sym: symbols) {
                // Positions are stored as decimal strings, so the int is turned into a string
                // before comparing. Every symbol with that position is deleted, duplicates
                // included.
                if(sym.position.equals(""+pos)) {
                    symbolManager.delete(sym.symbol);
                }
            }
        }
    }

    @PluginMethod()
    public void addMarker(final PluginCall call) {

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
        if(!call.hasOption("position")||!call.hasOption("status")) {
            return;
        }
        // The coordinates are read here on the calling thread. They are used later on the UI
        // thread as [lng, lat].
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
            // Default marker: pin-dark with the position as its label at scale 2. Status 12 keeps
            // this look with the label "S". Statuses 9, 10 and any unlisted value also keep the
            // default.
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
                        Symbol symbol = symbolManager.create(new SymbolOptions()
                                .withLatLng(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)))
                                .withIconImage(image)
                                .withTextField(txt)
                                .withDraggable(false)
                                .withTextSize(8f)
                                .withIconSize(scale));
                        // Symbols are keyed by position so removeMarker can find them. Adding the
                        // same position twice keeps both.
                        symbols.add(new PositionSymbol(symbol,""+position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        });
    }

    @PluginMethod()
    public void resize(final PluginCall call) {

        if(mapView == null) {
            return;
        }
        System.out.println("A: function f(){ var r = document.getElementById('"+container+"').getBoundingClientRect(); return '{\"x\":\"'+r.left+'\",\"y\":\"'+r.top+'\",\"w\":\"'+r.width+'\",\"h\":\"'+r.height+'\"}'; } f();");
        final Mapbox self = this;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                // The script returns a JSON string with string-typed fields. evaluateJavascript
                // hands the result back JSON-encoded, so it arrives wrapped in quotes with its
                // inner quotes escaped.
                self.getBridge().getWebView().evaluateJavascript("function f(){ var r = document.getElementById('" + container + "').getBoundingClientRect(); return '{\"x\":\"'+r.left+'\",\"y\":\"'+r.top+'\",\"w\":\"'+r.width+'\",\"h\":\"'+r.height+'\"}'; } f();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // Dropping the backslashes and the outer quotes turns "{\"x\":\"0\"}" back
                        // into {"x":"0"}.
                        String r = s.replace("\\", "").substring(1);
                        r = r.substring(0, r.length() - 1);
                        // If parsing fails, w and h stay 0 and the layout is left unchanged.
                        double x = 0, y = 0, w = 0, h = 0;
                        try {
                            JSONObject hei = new JSONObject(r);
                            // The fields are strings because the script quotes every value.
                            x = new Double(hei.getString("x"));
                            y = new Double(hei.getString("y"));
                            w = new Double(hei.getString("w"));
                            h = new Double(hei.getString("h"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(w>0&&h>0) {
                            System.out.printf("We have now: %s x: %s y: %s w: %s h: %s%n", r,
                                    (int) (x), (int) (y), (int) (w), (int) (h));

                            // some adjustements to that we can find the element on the screen
                            DisplayMetrics metrics = new DisplayMetrics();
                            self.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int YourScreenHeight = metrics.heightPixels;
                            int YourScreenWidht = metrics.widthPixels;

                            // Everything is scaled by screen width over element width. This maps
                            // CSS pixels to device pixels and makes the map exactly as wide as the
                            // screen. Example: screen 1080, w 360, h 200, y 56 gives ratio 3,
                            // width 1080, height 600 and top margin 168.
                            double ratioWidth = YourScreenWidht / w;
                            System.out.println("System width: " + YourScreenWidht + "w:" + w);

                            // The cast requires the map view to sit in a CoordinatorLayout. Any
                            // other parent throws ClassCastException.
                            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) self.mapView.getLayoutParams();
                            layoutParams.width = (int) (w * ratioWidth);
                            layoutParams.height = (int) (h * ratioWidth);
                            layoutParams.setMargins((int) (x * ratioWidth), (int) (y * ratioWidth), 0, 0);
                            System.out.println("Adjusting margins");
                            self.mapView.setLayoutParams(layoutParams);
                        }
                    }
                });
            }
        });
    }

    /**
     * The source is expected as "<type>,<base64>". Without a comma, substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static Bitmap imageFromString(String source) throws SVGParseException {
        float newWidth, newHeight;

        String gifOrSVG = source.substring(0, source.indexOf(","));
        String base64Data = source.substring(source.indexOf(",") + 1);

        // Only the exact prefix "gif" is decoded with BitmapFactory, which returns null for
        // undecodable bytes. Any other prefix is treated as base64 SVG text.
        if(gifOrSVG.equals("gif")) {
            // decode base64 data as a bitmap
            byte[] imageAsBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            return bitmap;
        } else {
            byte[] stringAsBytes = Base64.decode(base64Data.getBytes(), Base64.DEFAULT);
            String stringAsString = new String(stringAsBytes, StandardCharsets.UTF_8);

            SVG svg = SVG.getFromString(stringAsString);

            // AndroidSVG reports -1 when the document has no size, so 500 is used instead.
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
