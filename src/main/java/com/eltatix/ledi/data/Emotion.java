/*
 * Plain mutable record with id, name, url, two path fields, a type and a usage counter, and no
 * behavior.
 */
package com.eltatix.ledi.data;

public class Emotion {

	public Emotion() {
		
	}
	
	public int id;
	public String url;
	public String path_small;
	public String path_big;
	public String name;
	public String goods_id;
	public String desc;
	public int type;
	public int use_count;
}
