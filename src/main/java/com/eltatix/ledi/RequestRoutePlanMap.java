/*
 * Marks an order's take address and the device's own position on the map, then frames both. The
 * take point comes from the address JSON's coordinate or, lacking one, from an asynchronous
 * geocode. The own position comes from a one-shot location request that the position button
 * restarts. Each callback stores its point and calls showBoth, so whichever arrives last sets the
 * final view. The map view, geocoder and location client are released in onDestroy.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.BaiduMapZoomControlView;
import com.eltatix.view.CustomToast;

import org.codehaus.jackson.JsonNode;

/**
 * Shows an order's take address ("take_address", an address JSON node) and the user's own
 * position on the map, framed so that both are in view.
 */
public class RequestRoutePlanMap extends BaseTitleActivity implements OnGetGeoCoderResultListener {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;
	private GeoCoder mGeoSearch;
	/**
	 * Each stays null until its point is known. showBoth centres on whichever is set.
	 */
	private LatLng llTake, llMy;
	/**
	 * Kept so that later fixes move one marker instead of adding another.
	 */
	private Marker myMarker;

	private final BDLocationListener myListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stopped on the first fix, so each start gives one update.
			mLocClient.stop();
			// mMapView is null after onDestroy, so a fix that arrives late is dropped.
			if (location == null || mMapView == null)
				return;
			llMy = new LatLng(location.getLatitude(), location.getLongitude());
			if (myMarker != null)
				myMarker.setPosition(llMy);
			else
				myMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(llMy)
						.icon(BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_mylocation)).zIndex(13));
			showBoth();
		}
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_routeplan;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}

	@Override
	protected int getTitleStrId() {
		return R.string.show_addr;
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected void initContent() {
		mMapView = (MapView) findViewById(R.id.route_map);
		mBaiduMap = mMapView.getMap();
		mMapView.showZoomControls(false);
		mMapView.showScaleControl(true);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16.0f));
		((BaiduMapZoomControlView) findViewById(R.id.zoom_control_view)).setMapView(mMapView);
		findViewById(R.id.addr_icon).setVisibility(View.GONE);
		findViewById(R.id.img_tips).setVisibility(View.GONE);
		findViewById(R.id.img_position).setOnClickListener(this);

		mGeoSearch = GeoCoder.newInstance();
		// The listener is set before showTakeAddress, which may start a geocode at once.
		mGeoSearch.setOnGetGeoCodeResultListener(this);
		showTakeAddress(getIntent().getStringExtra("take_address"));

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Requests coordinates in bd09ll, the coordinate type given to the map markers.
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * The address's "coordinate" ([longitude, latitude]) places it; without one it is geocoded
	 * from its parts within its city.
	 */
	private void showTakeAddress(String json) {
		// With no address JSON, no take marker is drawn and only the own position is shown.
		if (TextUtils.isEmpty(json))
			return;
		try {
			JsonNode addr = CommonUtil.jsonToNode(json);
			JsonNode coord = addr.get("coordinate");
			if (coord != null && coord.isArray() && coord.size() > 1) {
				// The JSON stores longitude first. Example: [121.5, 31.2] becomes LatLng(31.2,
				// 121.5).
				setTakePoint(new LatLng(coord.get(1).getDoubleValue(), coord.get(0).getDoubleValue()));
				return;
			}
			String city = CommonUtil.getStringFieldValue(addr, "city", "");
			// District and detail are joined into one search string. The "addr" field is used only
			// when both are empty.
			String address = CommonUtil.getStringFieldValue(addr, "district", "")
					+ CommonUtil.getStringFieldValue(addr, "detail", "");
			if (TextUtils.isEmpty(address))
				address = CommonUtil.getStringFieldValue(addr, "addr", "");
			mGeoSearch.geocode(new GeoCodeOption().city(city).address(address));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setTakePoint(LatLng ll) {
		llTake = ll;
		mBaiduMap.addOverlay(new MarkerOptions().position(ll)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon_p)).zIndex(14));
		showBoth();
	}

	/**
	 * Centres on the midpoint at the zoom where the two points span about two thirds of the
	 * screen width (at zoom 18 a pixel is about a metre, each level halves that); one point alone
	 * is centred at zoom 16.
	 */
	private void showBoth() {
		// With one point known, that point is the target at the default zoom of 16.
		LatLng target = llTake != null ? llTake : llMy;
		float zoom = 16;
		if (llTake != null && llMy != null) {
			target = new LatLng((llTake.latitude + llMy.latitude) / 2, (llTake.longitude + llMy.longitude) / 2);
			// Scaling the distance by 1.5 makes the two points span about two thirds of the screen
			// width.
			double metres = DistanceUtil.getDistance(llTake, llMy) * 1.5;
			int width = getResources().getDisplayMetrics().widthPixels;
			if (metres > 0)
				zoom = (float) Math.min(16, 18 - Math.log(metres / width) / Math.log(2));
		}
		if (target != null)
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
					.target(target).zoom(Math.max(mBaiduMap.getMinZoomLevel(), zoom)).build()));
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// A failed or empty geocode shows a toast and leaves the take marker off.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || result.getLocation() == null) {
			CustomToast.makeText(this, "未能在地图上找到该地址", Toast.LENGTH_SHORT).show();
			return;
		}
		setTakePoint(result.getLocation());
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}

	@Override
	public void onClick(View v) {
		// Each tap starts a new one-shot location request. The listener stops it again after the
		// fix.
		if (v.getId() == R.id.img_position)
			mLocClient.start();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mLocClient != null)
			mLocClient.stop();
		if (mGeoSearch != null)
			mGeoSearch.destroy();
		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}
		super.onDestroy();
	}
}
