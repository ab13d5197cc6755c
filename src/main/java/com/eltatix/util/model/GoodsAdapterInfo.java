/*
 * Public-field data holder with no methods; unset fields stay null or zero.
 */
package com.eltatix.util.model;

public class GoodsAdapterInfo {
	public String user_name;
	public int account_type;
	public String goods_url;
	public String goods_name;
	public int activity_id;
	public String goods_content;
	public String create_at;
}
