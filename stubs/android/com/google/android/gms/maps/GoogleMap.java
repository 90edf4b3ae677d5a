// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps): draws no map; keeps the
// settings, markers, style and camera the code puts on it so a run can read them back.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnMyLocationButtonClickListener {
        /** Return true to consume the click and skip the default move to the user's location. */
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings(new Runnable() {
        public void run() { refreshMyLocationButton(); }
    });
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float maxZoom = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled, indoorEnabled = true, buildingsEnabled = true, myLocationEnabled;
    private MapStyleOptions mapStyle;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private View myLocationButton;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** Applies the style when its JSON is a valid style array; returns false (style unchanged) otherwise. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        mapStyle = style;
        return true;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        camera = clamp(camera);
    }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public boolean isTrafficEnabled() { return trafficEnabled; }

    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }

    public boolean isIndoorEnabled() { return indoorEnabled; }

    /**
     * Always succeeds here, whereas the real map returns false when indoor maps cannot be enabled,
     * since they show on only one map at a time.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isBuildingsEnabled() { return buildingsEnabled; }

    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION to enable, else throws SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION))
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
        refreshMyLocationButton();
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        Marker marker = new Marker(options, markers);
        synchronized (markers) {
            markers.add(marker);
        }
        return marker;
    }

    /** Markers on the map now, in the order they were added (removed ones are gone). */
    public List<Marker> getMarkers() {
        // The real GoogleMap offers no way to list its markers; this accessor exists only in this
        // stub.
        synchronized (markers) {
            return Collections.unmodifiableList(new ArrayList<Marker>(markers));
        }
    }

    /**
     * No main-thread check is made, while the real map throws IllegalStateException when called
     * off the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        camera = clamp(update.applyTo(camera, context.getResources().getDisplayMetrics().density));
    }

    /** Nothing is drawn, so the animation ends at once at its final position. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public CameraPosition getCameraPosition() { return camera; }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    // The fragment's my-location button (view id 1); shown when my-location and its button are both enabled.
    void attachMyLocationButton(View button) {
        myLocationButton = button;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { onMyLocationButton(); }
            });
        }
        refreshMyLocationButton();
    }

    private void refreshMyLocationButton() {
        if (myLocationButton != null)
            myLocationButton.setVisibility(myLocationEnabled && uiSettings.isMyLocationButtonEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * The default action jumps at once to the GPS provider's last known fix, whereas the real map
     * animates to the fix of its own my-location layer.
     */
    private void onMyLocationButton() {
        OnMyLocationButtonClickListener l = myLocationButtonClickListener;
        if (l != null && l.onMyLocationButtonClick()) return;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location here = lm == null ? null : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (here != null) moveCamera(CameraUpdateFactory.newLatLng(new LatLng(here.getLatitude(), here.getLongitude())));
        } catch (SecurityException ignored) {
            // no location without permission; the camera stays
        }
    }

    private CameraPosition clamp(CameraPosition p) {
        float z = Math.max(MIN_ZOOM, Math.min(maxZoom, p.zoom));
        return z == p.zoom ? p : new CameraPosition(p.target, z);
    }

    private boolean granted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
