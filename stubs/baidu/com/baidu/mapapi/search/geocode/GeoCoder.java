/* Stand-in for the Baidu search SDK (a geocoding server, not served from a registry): only what the app calls. */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Answers a reverse geocode on the main looper, as the real search does once its server answers,
 * with an address made from the coordinates themselves.
 */
public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** Drops the answers still on their way. */
    public void destroy() {
        listener = null;
    }

    /**
     * Always returns true, and the result always succeeds, since no server is asked; the real
     * search can fail.
     */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location, String.format(Locale.ROOT,
                "纬度%.5f 经度%.5f", option.location.latitude, option.location.longitude));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }
}
