// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location):
// hands on to the platform LocationManager's GPS provider instead of Google Play services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Only the platform GPS provider is used, and the request's priority and fastest interval are
 * ignored, unlike the real client, which picks and fuses sources such as GPS and network as the
 * priority asks.
 */
public class FusedLocationProviderClient {
    private final Context context;
    // Shared by all clients, like the one Play services process behind the real clients.
    private static final Map<LocationCallback, android.location.LocationListener> active =
            new HashMap<LocationCallback, android.location.LocationListener>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS provider's last known fix; the task succeeds with null when there is none. */
    public Task<Location> getLastLocation() {
        try {
            LocationManager lm = manager();
            return MainThreadTasks.result(lm == null ? null : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException | IllegalArgumentException e) {
            return MainThreadTasks.failure(e);
        }
    }

    /** Registers the callback with the GPS provider; fixes are delivered on the looper (the caller's when null). */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        if (request == null || callback == null) return MainThreadTasks.failure(new NullPointerException("request and callback are required"));
        // A calling thread without a looper falls back to the main looper here, whereas the real
        // client requires the calling thread to have a looper when none is passed.
        if (looper == null) looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        LocationManager lm = manager();
        if (lm == null) return MainThreadTasks.failure(new IllegalStateException("no LocationManager"));
        android.location.LocationListener listener = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                synchronized (active) {
                    if (active.get(callback) != this) return;
                    if (++delivered >= request.getNumUpdates()) remove(callback);
                }
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        try {
            synchronized (active) {
                remove(callback);
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                        request.getSmallestDisplacement(), listener, looper);
                active.put(callback, listener);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            return MainThreadTasks.failure(e);
        }
        return MainThreadTasks.result(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (active) {
            remove(callback);
        }
        return MainThreadTasks.result(null);
    }

    private void remove(LocationCallback callback) {
        android.location.LocationListener old = active.remove(callback);
        LocationManager lm = manager();
        if (old != null && lm != null) lm.removeUpdates(old);
    }
}
