/*
 * Launcher activity: it loads Cordova's start page, then starts location recording on the shared
 * RecordLocations singleton and registers its receiver. onDestroy unregisters that receiver before
 * Cordova's own teardown runs.
 */
package com.lannerex.lannerex900;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
        // 开始记录定位: initLocation 先于 initReceiver, 上传本地保存数据时要用到 savedLocations
        RecordLocations.getInstance(this).initLocation(5000);
        RecordLocations.getInstance(this).initReceiver();
    }

    @Override
    public void onDestroy() {
        RecordLocations.getInstance(this).destoryReceiver();
        super.onDestroy();
    }
}
