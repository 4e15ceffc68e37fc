/* Stand-in for the Baidu search SDK (a geocoding server, not served from a registry): only what the app calls. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/** The answer to a forward geocode, which the app never asks for. */
public class GeoCodeResult extends SearchResult {
}
