/*
 * Jackson-mapped picture reference: a url plus width and height, which read as zero when the JSON
 * omits them.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GoodsPicture {

	public GoodsPicture () {
		
	}
	
	public String url;
	public int width;
	public int height;
}
