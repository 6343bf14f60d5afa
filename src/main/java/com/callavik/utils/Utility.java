package com.callavik.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.List;

/**
 * Device lookups: the app's version, the network state and the name of a place.
 */
public class Utility {

    /**
     * The manifest's versionName, or null if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "area, city" of the location as the Geocoder names it, the city standing for the area when
     * the address has none. Null when the Geocoder gives no address with a city.
     */
    public static String areaName(Context context, Location location) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty() || addresses.get(0).getLocality() == null)
                return null;
            Address address = addresses.get(0);
            String area = address.getSubLocality() != null ? address.getSubLocality() : address.getLocality();
            return area + ", " + address.getLocality();
        } catch (IOException e) {
            return null;
        }
    }
}
