/*
 * Jackson-bound record for one entry, holding state flags, a box number and nested receiver,
 * sender and request_to objects. Unknown JSON properties are skipped when reading, and null
 * reference fields are left out when writing. The nested objects therefore stay null whenever the
 * JSON omits them.
 */
package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ExpList {

	public ExpList() {
		
	}
	
	public int id;
	public String created_at;
	public String goods_cover; // 商品封面
	public int box; // 快递柜编号
	public boolean has_carrier; // 是否有快递信息
	public boolean has_goods;    // 是否有商品信息
	public boolean has_paper;	// 是否有手写纸条
	public boolean is_toped;	// 是否置顶
	public boolean is_quiet;	// 是否免打扰
	public boolean is_black;	// 是否屏蔽
	public boolean has_appt;	// 是否预约
	
	public LediAccount receiver;	//	接收人信息
	public LediAccount sender;	// 	发送人信息
	public ReqTo request_to;	//	工单申请人
}
