/*
 * Plain goods summary holding activity id, text, timestamp, cover thumbnail and the posting
 * account.
 */
package com.eltatix.ledi.data;

public class ReqGoods {

	public ReqGoods() {
		
	}
	
	public int activity_id;
	public String created_at;
	public String content;
	public String name;
	public String cover_thumb; // 封面
	public LediAccount account;
}
