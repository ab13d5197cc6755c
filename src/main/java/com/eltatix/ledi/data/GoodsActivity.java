/*
 * Jackson-mapped activity record linking one Goods, its author account, a praiser list and a
 * comment list with per-item flags and counts. Unknown keys are ignored. The counts come straight
 * from the JSON and are not derived from the list sizes. Absent lists stay null rather than empty,
 * so check them before iterating.
 */
package com.eltatix.ledi.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GoodsActivity {

	public GoodsActivity() {
		
	}
	
	public int id;
	public boolean has_praised;
	public boolean has_stored;
	public boolean has_shared;
	public boolean has_claimed;
	public int praisers_count;
	public int comments_count;
	public int original_id;
	public int activity_type; // 留言类型 1:商品动态 2:点赞 3:评论 4:商品分享 5:商品动态回复 ?
	public String created_at;
	public Goods goods;
	public LediAccount account;
	public ArrayList<LediAccount> praisers;
	public ArrayList<GoodsComment> comments;
	public boolean is_read;
}
