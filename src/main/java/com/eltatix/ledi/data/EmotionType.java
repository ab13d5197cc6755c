/*
 * Plain mutable record with id, type, name, url, cover and description fields, and no behavior.
 */
package com.eltatix.ledi.data;

public class EmotionType {

	public EmotionType() {
		
	}
	
	public int id;
	public int type;
	public String url;
	public String name;
	public String goods_id;
	public String desc;
	public String cover;
}
