/* Stand-in for the Baidu map SDK (a renderer, not served from a registry): keeps what the app sets. */
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** The map of one MapView: its status, overlays, own location data, listeners and InfoWindow. */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    /** Half the side of the square around a marker that a tap hits. */
    private static final int MARKER_HIT = 24;

    private final View mapView;
    private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), 12.0f);
    private MyLocationData locationData;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private InfoWindow infoWindow;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    BaiduMap(View mapView) {
        this.mapView = mapView;
    }

    /** Map type, own-location layer and its drawing are the renderer's: nothing to keep. */
    public void setMapType(int mapType) {}

    public void setMyLocationEnabled(boolean enabled) {}

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {}

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        MapStatus to = update.status;
        // The status changes at once, with no animation; the real map moves there over time, so
        // only this stub reports the new target right away.
        mapStatus = new MapStatus(to.target != null ? to.target : mapStatus.target,
                Float.isNaN(to.zoom) ? mapStatus.zoom : to.zoom);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public Projection getProjection() {
        return new Projection(mapStatus, mapView);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.getOverlay();
        overlays.add(overlay);
        return overlay;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** Removes every overlay and the InfoWindow. */
    public void clear() {
        overlays.clear();
        infoWindow = null;
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public InfoWindow getInfoWindow() {
        return infoWindow;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** A tap on the map: the first marker under it takes it, else the map itself. */
    void tap(Point point) {
        Projection projection = getProjection();
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            if (overlay instanceof Marker && onMarkerClickListener != null) {
                Point at = projection.toScreenLocation(((Marker) overlay).getPosition());
                if (Math.abs(at.x - point.x) <= MARKER_HIT && Math.abs(at.y - point.y) <= MARKER_HIT
                        && onMarkerClickListener.onMarkerClick((Marker) overlay)) {
                    return;
                }
            }
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }
}
