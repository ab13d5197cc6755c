/*
 * Jackson-mapped comment or reply record carrying text, picture, author and a second account in
 * friend. Any reference field, friend included, stays null when the JSON omits it, and unknown
 * keys are ignored.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GoodsComment {

	public GoodsComment () {
		
	}
	
	public int id;
	public int activity_id;
	public int msg_type; // 消息类型 1: 评论 2: 回复
	public String created_at;
	public String content;
	public String goods_picture;
	public String account_name;
	public LediAccount account;
	public LediAccount friend; // 评论中被评论的人
}
