/*
 * Robolectric shadow for Geocoder: it always reports a geocoder as present and answers every
 * reverse lookup with the static places list a test assigns.
 */
package com.belrifen.remo2;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's geocoding service: every Geocoder answers with the places a run sets here. */
@Implements(Geocoder.class)
public class GeocoderHost {
	static List<Address> places = new ArrayList<Address>();

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int max) {
		// Returns the same list object for any coordinates, without applying max.
		return places;
	}
}
