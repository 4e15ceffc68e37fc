/* Stand-in for the Baidu map SDK (a renderer, not served from a registry): keeps what the app sets. */
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/** A flat projection around the map's target: 256 pixels span the world at zoom 0. */
public class Projection {
    private final MapStatus status;
    private final View view;

    Projection(MapStatus status, View view) {
        this.status = status;
        this.view = view;
    }

    private double pixelsPerDegree() {
        // Latitude and longitude share one scale (about 0.71 pixels per degree at zoom 0), unlike
        // the real map's Mercator projection.
        return 256 * Math.pow(2, status.zoom) / 360;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(view.getWidth() / 2.0 + (latLng.longitude - status.target.longitude) * pixelsPerDegree()),
                (int) Math.round(view.getHeight() / 2.0 - (latLng.latitude - status.target.latitude) * pixelsPerDegree()));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(status.target.latitude - (point.y - view.getHeight() / 2.0) / pixelsPerDegree(),
                status.target.longitude + (point.x - view.getWidth() / 2.0) / pixelsPerDegree());
    }
}
