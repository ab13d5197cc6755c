// Stand-in for the Baidu location SDK's LocationClient: reports one network fix (type 161) per
// start()/requestLocation() on the main thread. The position comes from the system properties
// ledi.location.lat/lng/province/city/district/street, or defaults to a place in stubs/baidu/places.csv.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) return;
			BDLocation location = currentLocation();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The option is only stored. Unlike the Baidu SDK, a scan span set on it gives no repeating
	 * fixes: each start or requestLocation posts one.
	 */
	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public void requestLocation() {
		if (started) handler.post(report);
	}

	private static BDLocation currentLocation() {
		BDLocation l = new BDLocation();
		l.locType = BDLocation.TypeNetWorkLocation;
		l.latitude = Double.parseDouble(System.getProperty("ledi.location.lat", "39.9087"));
		l.longitude = Double.parseDouble(System.getProperty("ledi.location.lng", "116.3975"));
		l.radius = 40f;
		l.province = System.getProperty("ledi.location.province", "燕山省");
		l.city = System.getProperty("ledi.location.city", "澄阳市");
		l.district = System.getProperty("ledi.location.district", "中和区");
		l.street = System.getProperty("ledi.location.street", "长安东路");
		return l;
	}
}
