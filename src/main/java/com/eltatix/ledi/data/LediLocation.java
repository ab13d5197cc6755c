/*
 * Jackson-mapped address record whose string fields start empty. A location built locally, or read
 * from JSON that lacks a key, therefore yields empty text instead of null. An explicit JSON null
 * still sets the field to null.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class LediLocation {
	
	public String addr = "";
	public String province = "";
	public String city = "";
	public String district = "";
	public String detail = "";
	public String company = "";

	public LediLocation() {
		
	}
}
