// Stand-in for the Baidu search SDK's GeoCoder, over the local places file (see LocalPlaces):
// an address maps to the place in the city sharing the longest run of characters with its name or
// address (at least 2); a position maps to the address of the nearest place within 20 km.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.LocalPlaces;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
	private static final double REVERSE_LIMIT_M = 20000;
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	// Results of searches still under way are no longer delivered.
	public void destroy() {
		listener = null;
	}

	public boolean geocode(GeoCodeOption option) {
		String query = option.address == null ? "" : option.address;
		LocalPlaces.Place best = null;
		int bestScore = 1;
		for (LocalPlaces.Place p : LocalPlaces.all()) {
			if (!LocalPlaces.inCity(p, option.city)) continue;
			int score = Math.max(commonRun(query, p.name), commonRun(query, p.address));
			if (score > bestScore) {
				best = p;
				bestScore = score;
			}
		}
		final GeoCodeResult result = new GeoCodeResult();
		if (best == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.location = best.location;
		}
		LocalPlaces.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onGetGeoCodeResult(result);
			}
		});
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		LocalPlaces.Place nearest = null;
		double nearestM = REVERSE_LIMIT_M;
		for (LocalPlaces.Place p : LocalPlaces.all()) {
			double d = LocalPlaces.distance(option.location, p.location);
			if (d <= nearestM) {
				nearest = p;
				nearestM = d;
			}
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		if (nearest == null) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			ReverseGeoCodeResult.AddressComponent a = new ReverseGeoCodeResult.AddressComponent();
			a.province = nearest.province;
			a.city = nearest.city;
			a.district = nearest.district;
			a.street = nearest.street();
			result.addressDetail = a;
		}
		LocalPlaces.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	// Length of the longest substring that a and b share.
	private static int commonRun(String a, String b) {
		int best = 0;
		int[] prev = new int[b.length() + 1];
		for (int i = 1; i <= a.length(); i++) {
			int[] cur = new int[b.length() + 1];
			for (int j = 1; j <= b.length(); j++) {
				if (a.charAt(i - 1) == b.charAt(j - 1)) {
					cur[j] = prev[j - 1] + 1;
					best = Math.max(best, cur[j]);
				}
			}
			prev = cur;
		}
		return best;
	}
}
