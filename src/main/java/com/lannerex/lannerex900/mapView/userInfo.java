/*
 * Plain data holder for one person's position, contact details and address, as listed by
 * PositionListView.
 */
package com.lannerex.lannerex900.mapView;

public class userInfo {
    public double latitude;
    public double longitude;
    public String uid;
    public String geofencesAlert;
    public String timestamp;
    public String address;
    public String phone;
    public String name;
}
