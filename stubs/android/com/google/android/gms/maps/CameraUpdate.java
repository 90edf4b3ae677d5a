// Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps): a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final double MAX_MERCATOR_LAT = 85.05112878;

    private final LatLng target;      // null keeps the current target
    private final Float zoom;         // null keeps the current zoom
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.width = this.height = this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this.target = null;
        this.zoom = null;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this update; density is the screen's pixels per dp (a 256 dp world at zoom 0). */
    CameraPosition applyTo(CameraPosition current, float density) {
        if (bounds == null)
            return new CameraPosition(target != null ? target : current.target, zoom != null ? zoom : current.zoom);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) lngSpan += 360.0;
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double world = 256.0 * density;
        double availW = width - 2.0 * padding, availH = height - 2.0 * padding;
        float z;
        if (availW <= 0 || availH <= 0) {
            z = 0f;
        } else {
            double zw = lngSpan == 0 ? Double.POSITIVE_INFINITY : log2(availW / (world * lngSpan / 360.0));
            double zh = latSpan == 0 ? Double.POSITIVE_INFINITY : log2(availH / (world * latSpan / (2 * Math.PI)));
            // Nothing here clamps z: for bounds that are a single point both spans are 0, so z
            // becomes positive infinity, whereas the real map keeps its zoom between its minimum
            // and maximum levels.
            z = (float) Math.min(zw, zh);
        }
        return new CameraPosition(bounds.getCenter(), z);
    }

    private static double mercatorY(double lat) {
        double r = Math.toRadians(Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, lat)));
        return Math.log(Math.tan(Math.PI / 4 + r / 2));
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }
}
