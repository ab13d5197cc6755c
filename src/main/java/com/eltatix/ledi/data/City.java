/*
 * Plain mutable city record; toString reports only fullname, pinyin and pinyin_header, so id,
 * zipcode, province and the other fields never appear in its text.
 */
package com.eltatix.ledi.data;

public class City {
	
	public City() {
		
	}
	
	public int id;// ID
	public String name;// 城市名称
	public String city;
	public String zipcode;
	public String dist;
	public String province;
	public String fullname;// 城市全名
	public String pinyin;// 城市拼音
	public String pinyin_header; // 城市拼音首字母

	@Override
	public String toString() {
		return "City [fullname = " + fullname + ", pinyin = " + pinyin
				+ ", pinyin_header = " + pinyin_header + "]";
	}
}
