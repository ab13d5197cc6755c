/*
 * Name and value pair with an icon resource id; both strings default to empty rather than null.
 */
package com.eltatix.ledi.data;

public class GoodsInfoItem {

	public GoodsInfoItem () {
		
	}
	
	public String name = "";
	public String value = "";
	public int iconRes;
	
	@Override
	public String toString() {
		return "GoodsInfoItem name = " + name + ", value = " + value;
	}
}
