/* Stand-in for the Baidu map SDK (a renderer, not served from a registry): keeps what the app sets. */
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

/** A view shown above a point of the map; the stand-in keeps it without drawing it. */
public class InfoWindow {
    private final View view;

    /**
     * The position and yOffset are ignored, unlike the real InfoWindow, which places its view by
     * them.
     */
    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
