// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a marker kept on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final LatLng position;
    private final String title;
    private final boolean flat;
    private final BitmapDescriptor icon;

    /** Used by GoogleMap.addMarker; the marker lives in the owner's collection until remove(). */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.flat = options.isFlat();
        this.icon = options.getIcon();
    }

    public void remove() {
        synchronized (owner) {
            owner.remove(this);
        }
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public boolean isFlat() { return flat; }

    public BitmapDescriptor getIcon() { return icon; }

    @Override
    public String toString() { return "Marker{position=" + position + ", title=" + title + "}"; }
}
