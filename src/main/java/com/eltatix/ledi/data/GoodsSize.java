/*
 * Jackson-mapped size triple kept as strings, so each value is stored exactly as received and is
 * not parsed into a number.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GoodsSize {

	public GoodsSize() {
		
	}
	
	public String length;
	public String width;
	public String height;
}
