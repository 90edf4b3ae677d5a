// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location): receiver of fused location batches.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
