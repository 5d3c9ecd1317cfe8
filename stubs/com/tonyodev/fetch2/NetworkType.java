// Stand-in for com.tonyodev.fetch2.NetworkType (Fetch2 download manager).
package com.tonyodev.fetch2;

public enum NetworkType {
    GLOBAL_OFF,
    ALL,
    WIFI_ONLY
}
