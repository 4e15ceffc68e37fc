/*
 * Lazily creates one Handler bound to the main looper, so code on any thread can post work to the
 * UI thread; synchronized getInstance keeps concurrent first calls to one instance.
 */
package com.lannerex.lannerex900.mapView;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程 Handler 单例
 */
public class MainHandler extends Handler {
    private static MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }
}
