package com.weather.mapsdk;

/**
 * Build-generated string IDs for the map SDK's error and missing-key messages; the values change
 * between builds.
 */
public abstract class R$string {
    public static final int client_unauthorised = 2132018349;
    public static final int missing_mapbox_key = 2132018921;
    public static final int missing_mapbox_sun_api_key = 2132018922;
    public static final int missing_sun_api_key = 2132018923;
    public static final int no_data_access = 2132019020;
    public static final int no_data_found = 2132019021;
    public static final int no_internet = 2132019023;
    public static final int no_layer_access = 2132019024;
    public static final int service_unavailable = 2132019203;
    public static final int unknown_server_error = 2132019406;
}
