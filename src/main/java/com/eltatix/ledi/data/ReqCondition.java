/*
 * Jackson-mapped filter conditions; gender starts at -1 instead of the int default of zero, so an
 * absent gender can be told apart from an explicit zero.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReqCondition {

	public ReqCondition () {
		
	}
	
	public int gender = - 1;
	public int star_level;
	public int distance;
	public int[] identity;
}
