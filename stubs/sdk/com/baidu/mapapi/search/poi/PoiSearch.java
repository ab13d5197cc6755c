// Stand-in for the Baidu search SDK's PoiSearch: nearby search over the local places file
// (see LocalPlaces) by radius and keyword in name or address, nearest first, one page per result.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.LocalPlaces;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchNearby(final PoiNearbySearchOption option) {
		List<LocalPlaces.Place> found = new ArrayList<LocalPlaces.Place>();
		String kw = option.keyword == null ? "" : option.keyword;
		for (LocalPlaces.Place p : LocalPlaces.all()) {
			if ((p.name.contains(kw) || p.address.contains(kw))
					&& LocalPlaces.distance(option.location, p.location) <= option.radius) {
				found.add(p);
			}
		}
		Collections.sort(found, new Comparator<LocalPlaces.Place>() {
			@Override
			public int compare(LocalPlaces.Place a, LocalPlaces.Place b) {
				return Double.compare(LocalPlaces.distance(option.location, a.location),
						LocalPlaces.distance(option.location, b.location));
			}
		});
		final PoiResult result = new PoiResult();
		int from = option.pageNum * option.pageCapacity;
		for (int i = from; i >= 0 && i < found.size() && i < from + option.pageCapacity; i++) {
			result.pois.add(found.get(i).toPoiInfo());
		}
		if (result.pois.isEmpty()) result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		LocalPlaces.deliver(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onGetPoiResult(result);
			}
		});
		return true;
	}
}
