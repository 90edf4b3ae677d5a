// Stand-in for com.google.android.gms.location.LocationSettingsResponse (play-services-location): result of a passed settings check.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
