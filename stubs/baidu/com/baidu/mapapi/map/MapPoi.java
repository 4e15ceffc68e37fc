/* Stand-in for the Baidu map SDK (a renderer, not served from a registry): keeps what the app sets. */
package com.baidu.mapapi.map;

/** A point of interest; the stand-in draws none. */
public class MapPoi {
}
