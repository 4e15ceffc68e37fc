/* Stand-in for the Baidu search SDK (a geocoding server, not served from a registry): only what the app calls. */
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO { NO_ERROR }

    /**
     * Always NO_ERROR here; the real search reports failures through other codes.
     */
    public ERRORNO error = ERRORNO.NO_ERROR;
}
