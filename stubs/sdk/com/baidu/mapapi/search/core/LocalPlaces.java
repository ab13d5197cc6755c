// Stand-in helper, not a Baidu SDK class: the places file that replaces Baidu's search server.
// It is read from the system property ledi.places, else stubs/baidu/places.csv under the working
// directory; columns name,address,city,district,latitude,longitude and an optional province.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class LocalPlaces {
	public static final class Place {
		public final String name;
		public final String address;
		public final String city;
		public final String district;
		public final String province;
		public final LatLng location;

		Place(String[] f) {
			name = f[0].trim();
			address = f[1].trim();
			city = f[2].trim();
			district = f[3].trim();
			location = new LatLng(Double.parseDouble(f[4].trim()), Double.parseDouble(f[5].trim()));
			province = f.length > 6 ? f[6].trim() : "";
		}

		public PoiInfo toPoiInfo() {
			PoiInfo info = new PoiInfo();
			info.name = name;
			info.address = address;
			info.city = city;
			info.location = location;
			return info;
		}

		// The street name: the address without its district and house number ("长安东路").
		public String street() {
			String s = address.startsWith(district) ? address.substring(district.length()) : address;
			return s.replaceFirst("\\d+号.*$", "");
		}
	}

	private static String loadedPath;
	private static List<Place> places;

	private LocalPlaces() {
	}

	public static synchronized List<Place> all() {
		String path = System.getProperty("ledi.places", "stubs/baidu/places.csv");
		if (!path.equals(loadedPath)) {
			places = read(path);
			loadedPath = path;
		}
		return places;
	}

	private static List<Place> read(String path) {
		List<Place> list = new ArrayList<Place>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.split(",", -1);
				if (f.length < 6 || line.startsWith("name,")) continue;
				list.add(new Place(f));
			}
		} catch (IOException e) {
			Log.e("LocalPlaces", "cannot read places file " + path, e);
		}
		return list;
	}

	public static boolean inCity(Place place, String city) {
		return city == null || city.isEmpty() || place.city.startsWith(city) || city.startsWith(place.city);
	}

	// Great-circle distance in metres.
	public static double distance(LatLng a, LatLng b) {
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
				* Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	// Results reach their listeners on the main thread, as from the real search server.
	public static void deliver(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
