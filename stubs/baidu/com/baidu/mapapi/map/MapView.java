/* Stand-in for the Baidu map SDK (a renderer, not served from a registry): keeps what the app sets. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A plain View holding one BaiduMap; a tap goes to the map's markers and click listeners. */
public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {
        map.clear();
    }

    /**
     * Every touch is consumed, but only a finger lift does anything, as a tap; the real map view
     * also pans and zooms on drags and pinches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            map.tap(new Point((int) event.getX(), (int) event.getY()));
        }
        return true;
    }
}
