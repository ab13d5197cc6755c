package com.eltatix.ledi.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base type for requests; ReqDetail extends it, so renaming fields affects both.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReqList {

	public ReqList() {
		
	}
	
	public int id;
	public String created_at;
	public String expires_at; // 过期时间
	public int request_type; // 工单类型 1:快递代取 2:拼单集赞 3:商品购买
	public ReqTo request_to;	// 对象
	/**
	 * Ints default to 0, so a missing status reads as no response.
	 */
	public int response_status;	// 响应状态 0: 无响应 1:已有人响应 2:我已响应 3:我已取消
	public LediAccount response_account;	// 响应人
	public LediAccount request_from;		// 请求人
	public String description; // 描述
	public int read_status; 	// 已读未读状态 0:未读 1: 已读
	public boolean is_toped;		// 是否置顶
	public boolean is_quiet;		// 是否免打扰
	public boolean is_black;		// 是否屏蔽
}
