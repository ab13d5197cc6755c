// Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient is given.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode mode = LocationMode.Hight_Accuracy;
	boolean openGps;
	String coorType = "bd09ll";
	int scanSpan;
	String addrType;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
