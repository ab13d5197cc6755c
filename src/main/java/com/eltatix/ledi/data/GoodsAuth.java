/*
 * Jackson-mapped sharing, commenting and viewing settings held as integer codes, plus an array of
 * share tags; unknown JSON keys are ignored.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GoodsAuth {

	public GoodsAuth() {
		
	}
	
	public int goods_share;
	public int goods_comment;
	public int goods_view;
	public int[] goods_share_tags;
}
