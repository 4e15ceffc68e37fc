/* Stand-in for the Baidu location SDK (not served from a registry): only what the app calls. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
