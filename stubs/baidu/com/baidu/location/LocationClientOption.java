/* Stand-in for the Baidu location SDK (not served from a registry): only what the app calls. */
package com.baidu.location;

/** Only the scan span matters to the stand-in; the other settings tune the real SDK's positioning. */
public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    int scanSpan = 1000;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode mode) {}

    /**
     * Ignored: fixes keep raw GPS coordinates, which the real SDK converts to this type.
     */
    public void setCoorType(String coorType) {}

    public void setIsNeedAddress(boolean isNeed) {}

    public void setOpenGps(boolean openGps) {}

    public void setLocationNotify(boolean notify) {}

    public void setIsNeedLocationDescribe(boolean isNeed) {}

    public void setIsNeedLocationPoiList(boolean isNeed) {}

    public void setIgnoreKillProcess(boolean ignore) {}

    public void SetIgnoreCacheException(boolean ignore) {}

    public void setEnableSimulateGps(boolean enable) {}
}
