/*
 * Lets the user pick an address on a map, or only view one passed in, and returns the chosen point
 * and its reverse-geocoded address to the caller. initContent sets up the map and chooses the mode
 * from the "title" extra. initLocation then builds the location client and geocoder and, in pick
 * mode, asks for one location fix. A fix or the end of a map drag moves llAddr and starts a
 * reverse geocode whose result replaces Address. Confirming with btn_11 packs both into the
 * activity result.
 */
package com.eltatix.ledi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.eltatix.ledi.base.BaseTitleActivity;
import com.eltatix.ledi.data.LediLocation;
import com.eltatix.util.CommonUtil;
import com.eltatix.view.BaiduMapZoomControlView;

import java.io.IOException;

public class GetCustomAddressActivity extends BaseTitleActivity implements
		OnGetGeoCoderResultListener {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private BaiduMapZoomControlView mZoomControlView;
	private ImageView img_position;
	private LocationClient mLocClient;
	private GeoCoder mGeoSearch = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	private ImageView addr_icon;
	/**
	 * Point last sent for reverse geocoding: either the device fix or the map center after a drag.
	 * Its coordinates go into the result on confirm.
	 */
	private LatLng llAddr;
	private BitmapDescriptor bd;
	/**
	 * True when the caller passed R.string.show_addr as the "title" extra. The map then only shows
	 * the given point, dragging does not geocode, and no fix is requested at start.
	 */
	private boolean onlyShowAddress = false;
	/**
	 * Built from the latest reverse-geocode result. It is null before the first result and after a
	 * result without detail.
	 */
	private LediLocation Address;
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			// Stopping first, before the null checks, turns the 1000 ms scan set in initLocation
			// into a single fix per start. The mMapView check drops a fix that arrives after
			// onDestroy has cleared the view.
			mLocClient.stop();
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);


			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			// The fix becomes the selected point, so confirming without dragging returns the
			// device position and its address.
			llAddr = ll;
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);

			mBaiduMap.animateMapStatus(u);
			mGeoSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(llAddr));
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_position:
			startGetLocation();
			break;
		case R.id.btn_11:
			// Without an address the activity still finishes but sets no result, so the caller
			// gets the default canceled result.
			if (Address != null) {
				Intent data = new Intent();
				// If serializing fails, the "data" extra is left out and the coordinate extras are
				// still added.
				try {
					data.putExtra("data",
							CommonUtil.objToJson(Address));
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(llAddr!=null)
				{
					double lon = llAddr.longitude;
					double lat = llAddr.latitude;
					data.putExtra("longitude", lon);
					data.putExtra("latitude", lat);
					data.putExtra("address", Address.addr);
						
				}
				// Result code 11 carries "data" (Address as JSON), plus "longitude", "latitude"
				// and "address" when a point is known.
				setResult(11, data);
			}
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected int getTitleStrId() {
		return R.string.select_addr;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_routeplan;
	}

	

	@Override
	protected void initContent() {
		Intent intent = getIntent();
		if (intent != null) {
			// -1 is returned when no "title" extra is given, which keeps pick mode.
			int titleStr = intent.getIntExtra("title", -1);
			if (titleStr == R.string.show_addr) {
				onlyShowAddress = true;
			}
			findViewById(R.id.address_op).setVisibility(View.VISIBLE);
			setBottomButton(R.string.btn_confirm);
			mMapView = (MapView) findViewById(R.id.route_map);
			mBaiduMap = mMapView.getMap();
			mMapView.showZoomControls(false);
			mMapView.showScaleControl(true);
			// Zoom 16 is the same level showMap uses for a given point.
			MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(16.0f);
			mBaiduMap.setMapStatus(msu);
			mBaiduMap
					.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

						@Override
						public void onMapStatusChangeStart(MapStatus arg0) {

						}

						@Override
						public void onMapStatusChangeFinish(MapStatus arg0) {
							// reverse-geocode the point under the map center when the user picks an address
							if (!onlyShowAddress) {
								llAddr = mBaiduMap
										.getProjection()
										.fromScreenLocation(
												mBaiduMap.getMapStatus().targetScreen);
								mGeoSearch
										.reverseGeoCode(new ReverseGeoCodeOption()
												.location(llAddr));
							}
						}

						@Override
						public void onMapStatusChange(MapStatus arg0) {

						}
					});
			mZoomControlView = (BaiduMapZoomControlView) findViewById(R.id.zoom_control_view);
			if (mZoomControlView != null) {
				mZoomControlView.setMapView(mMapView);
			}
			img_position = (ImageView) findViewById(R.id.img_position);
			img_position.setOnClickListener(this);
			addr_icon = (ImageView) findViewById(R.id.addr_icon);
			// The center pin is hidden in show mode, where a marker drawn by showMap marks the
			// point instead.
			addr_icon.setVisibility(onlyShowAddress ? View.GONE : View.VISIBLE);
			View v = findViewById(R.id.img_tips);
			v.setVisibility(View.GONE);
			initLocation();
		}

	}

	/**
	 * Must run after initContent has set mBaiduMap. In show mode a latitude of exactly 0.0 is read
	 * as no coordinates given, so no marker is drawn. The location client and geocoder are still
	 * created in both modes, so the position button works either way.
	 */
	private void initLocation() {
		Intent intent = getIntent();
		if (onlyShowAddress) {
			double latitude = intent.getDoubleExtra("latitude",0.0);
			if(latitude!=0.0)
			{
				double longtitude = intent.getDoubleExtra("longitude",0.0);
				String address = intent.getStringExtra("address");
				showMap(latitude,longtitude,address);
			}
		}
		mBaiduMap.setMyLocationEnabled(true);

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);


		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);


		// The geocoder has to exist before startGetLocation, because the fix handler calls
		// reverseGeoCode on it.
		mGeoSearch = GeoCoder.newInstance();
		mGeoSearch.setOnGetGeoCodeResultListener(this);
		if (!onlyShowAddress) {
			startGetLocation();
		}
	}

	private void startGetLocation() {
		mLocClient.start();
	}

	private void showMap(double latitude, double longtitude, String address) {
		LatLng llend = new LatLng(latitude, longtitude);
		// The marker bitmap is created once and reused for any later marker.
		if (bd == null)
			bd = BitmapDescriptorFactory.fromResource(R.drawable.map_icon_p);

		OverlayOptions ooc = new MarkerOptions().position(llend).icon(bd)
				.zIndex(14).draggable(true);

		mBaiduMap.addOverlay(ooc);

		// Centers the camera on the marker at zoom 16 with an animated move.
		MapStatus mMapStatus = new MapStatus.Builder().target(llend).zoom(16)
				.build();

		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);

		mBaiduMap.animateMapStatus(mMapStatusUpdate);
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// This callback also fires on failure, and then getAddressDetail() gives nothing: the last
		// address is forgotten, so confirming does not send it with the new point.
		ReverseGeoCodeResult.AddressComponent addr = result.getAddressDetail();
		if (addr == null) {
			Address = null;
			return;
		}
		// A new object replaces the old one on every result, so Address always follows the latest
		// point.
		Address = new LediLocation();
		Address.province = addr.province;
		Address.city = addr.city;
		Address.district = addr.district;
		Address.detail = addr.street;
		// The parts are joined back to back with no separator, in the order province, city,
		// district, street.
		Address.addr =  Address.province + Address.city + Address.district + Address.detail;
	}
	@Override
	protected void onPause() {
		// The map view gets the activity's pause and resume calls so it can manage its own
		// rendering.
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
		// Location updates and the geocoder are stopped before the map view is destroyed. Setting
		// mMapView to null is what lets a late location callback return early.
		if (mLocClient != null)
			mLocClient.stop();
		if (mGeoSearch != null)
			mGeoSearch.destroy();
		if (mBaiduMap != null) {
			mBaiduMap.setMyLocationEnabled(false);
		}

		if (mMapView != null) {
			mMapView.onDestroy();
			mMapView = null;
		}

		super.onDestroy();
	}

	@Override
	protected boolean restoreState(Bundle savedInstanceState) {
		return true;
	}

	@Override
	protected int getTitleLayout() {
		return R.layout.activity_title_detail;
	}
}
