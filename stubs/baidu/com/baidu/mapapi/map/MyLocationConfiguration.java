/* Stand-in for the Baidu map SDK (a renderer, not served from a registry): keeps what the app sets. */
package com.baidu.mapapi.map;

/** How the own position is drawn; the stand-in draws nothing. */
public class MyLocationConfiguration {
    public enum LocationMode { NORMAL }

    /**
     * Every argument is dropped, unlike the real class, which keeps them for drawing.
     */
    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker,
                                   int accuracyCircleFillColor, int accuracyCircleStrokeColor) {
    }
}
