/*
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps). It draws no map: it keeps the
 * markers, the camera, the info-window adapter and the listeners set on it, and with my-location
 * enabled it reports the device's location from Android's LocationManager to the my-location
 * listener. A shown info window is a view inside the map's view; a tap on it reaches the
 * info-window listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int markersMade;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    /** The map's view while its fragment shows it; a shown info window sits in it. */
    FrameLayout view;
    private View infoWindow;

    private final android.location.LocationListener device = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, "m" + markersMade++, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker, and the info window shown. */
    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    public void animateCamera(CameraUpdate update) {
        // Moves the camera at once, with no animation, unlike Maps.
        camera = update.applyTo(camera);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Listens to every enabled location provider of the device while enabled. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(device);
        if (enabled) {
            for (String provider : manager.getProviders(true)) {
                // Uses the platform's own providers every second on the main looper and draws no
                // my-location dot, where Maps uses its own location source.
                manager.requestLocationUpdates(provider, 1000, 0, device, Looper.getMainLooper());
            }
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /** The markers on the map (the stand-in draws none, so this is how they are seen). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * What a user's tap on a marker and then on its info window does: the window is made by the
     * info-window adapter (its whole window, or its contents in a plain frame, or title and
     * snippet), shown in the map's view, and the tap on it reaches the info-window listener.
     */
    public void tapInfoWindow(final Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView text = new TextView(context);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            if (contents.getParent() != null) {
                ((ViewGroup) contents.getParent()).removeView(contents);
            }
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(0xFFFFFFFF);
            frame.addView(contents);
            window = frame;
        }
        // This replaces any click listener the adapter's view had. Maps draws the info window as
        // an image, so views inside it never get clicks there either.
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindow = window;
        if (view != null) {
            FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            below.topMargin = view.getHeight() / 4;
            view.addView(window, below);
        }
        // The info-window listener is called at once, as if the user had tapped the shown window.
        window.performClick();
    }

    private void hideInfoWindow() {
        if (infoWindow != null && infoWindow.getParent() != null) {
            ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
        }
        infoWindow = null;
    }
}
