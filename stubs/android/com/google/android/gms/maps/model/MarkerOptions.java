// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps): a marker description.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private boolean flat;
    private BitmapDescriptor icon;
    private String title;

    public MarkerOptions() {}

    public MarkerOptions position(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public LatLng getPosition() { return position; }

    public boolean isFlat() { return flat; }

    public BitmapDescriptor getIcon() { return icon; }

    public String getTitle() { return title; }
}
