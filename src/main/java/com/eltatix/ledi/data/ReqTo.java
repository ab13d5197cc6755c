/*
 * Jackson-mapped request target: a type code, a list of accounts with a separate count, and filter
 * conditions. accounts_count is read from the JSON and is not derived from the list size.
 */
package com.eltatix.ledi.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReqTo {

	public ReqTo() {
		
	}
	
	public int type;	// 对象类型 1:门店 2:个人 3:附近的人
	public ArrayList<LediAccount> accounts; // 顾客信息
	public int accounts_count;
	public ReqCondition conditions;
	
}
