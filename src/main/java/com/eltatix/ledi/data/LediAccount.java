/*
 * Jackson-mapped account summary reused by goods, comments, requests and express entries. Unknown
 * keys are ignored. An absent account_type reads as zero, which falls outside the documented 1 to
 * 3 codes.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class LediAccount {

	public LediAccount() {
		
	}
	
	public int id;
	public String nickname;
	public String tel;
	public String addr;
	public float point_level;
	public int gender;	// 性别
	public String name;
	public String username;
	public String easemob_uid;
	public String avatar_thumb; // 头像缩略图地址
	public int account_type; // 1:个人  2:店铺 3:馆
	public String address;	// 账户所在地址
}
