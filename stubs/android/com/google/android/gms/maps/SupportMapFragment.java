// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps): a fragment whose view
// is a plain FrameLayout (holding only the my-location button, id 1) and which hands out one GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final int MY_LOCATION_BUTTON_ID = 1;

    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        ImageButton myLocation = new ImageButton(context);
        myLocation.setId(MY_LOCATION_BUTTON_ID);
        myLocation.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocation.setContentDescription("My Location");
        root.addView(myLocation, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        if (map == null) map = new GoogleMap(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        map.attachMyLocationButton(myLocation);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : ready) callback.onMapReady(map);
    }

    @Override
    public void onDestroyView() {
        if (map != null) map.attachMyLocationButton(null);
        super.onDestroyView();
    }

    /** Must be called on the main thread; the callback runs there once the fragment has a view. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback must not be null");
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        if (getView() != null && map != null) {
            final GoogleMap ready = map;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { callback.onMapReady(ready); }
            });
        } else {
            pending.add(callback);
        }
    }
}
