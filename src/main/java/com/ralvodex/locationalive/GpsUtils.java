/*
 * Swaps the argument order to (lng, lat), calls the matching GPSUtil conversion, and swaps the
 * result back, so every result is {lat, lng}. getDistance divides GPSUtil's metres by 1000.
 */
package com.ralvodex.locationalive;

import com.ixlerex.pluginamap.GPSUtil;

/**
 * Coordinate conversions in (lat, lng) order, returning double[]{lat, lng}. The math is GPSUtil's,
 * which works in (lng, lat) order.
 */
public class GpsUtils {

    private static double[] latLng(double[] lngLat) {
        // Swaps the two entries: {lng, lat} becomes {lat, lng}.
        return new double[]{lngLat[1], lngLat[0]};
    }

    public static double[] wgs84_gcj02(double lat, double lng) {
        return latLng(GPSUtil.gps84_To_Gcj02(lng, lat));
    }

    public static double[] gcj02_wgs84(double lat, double lng) {
        return latLng(GPSUtil.gcj02_To_Gps84(lng, lat));
    }

    public static double[] gcj02_bd09(double lat, double lng) {
        return latLng(GPSUtil.gcj02_To_Bd09(lng, lat));
    }

    public static double[] bd09_gcj02(double lat, double lng) {
        return latLng(GPSUtil.bd09_To_Gcj02(lng, lat));
    }

    public static double[] wgs84_bd09(double lat, double lng) {
        return latLng(GPSUtil.gps84_To_bd09(lng, lat));
    }

    public static double[] bd09_wgs84(double lat, double lng) {
        return latLng(GPSUtil.bd09_To_gps84(lng, lat));
    }

    /** Distance in kilometres. */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        // Reorders the arguments to (lng, lat) for GPSUtil; 853.9 m comes back as 0.8539.
        return GPSUtil.distanceByLngLat(lng1, lat1, lng2, lat2) / 1000;
    }
}
