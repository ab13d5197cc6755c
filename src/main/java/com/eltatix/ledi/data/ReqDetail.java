/*
 * Extends ReqList with goods, postage, a take address, coordinates and a list of express entries,
 * so one Jackson read fills both the inherited and the detail fields.
 */
package com.eltatix.ledi.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReqDetail extends ReqList {

	public ReqDetail() {
		
	}
	
	public ReqGoods goods;
	public float postage; // 邮费
	public LediLocation take_address; // 取件地址
	public ArrayList<ExpList> express_orders; // 快递信息
	public double[] coordinate;
}
