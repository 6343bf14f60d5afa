package com.callavik;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's geocoder, for the host (robolectric.properties): every Geocoder answers with the
 * address the host put on the device.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    static final List<Address> sAddresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(sAddresses);
    }
}
