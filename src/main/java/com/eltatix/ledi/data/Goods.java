/*
 * Jackson-mapped goods record with prices, dimensions, tags, pictures, and nested size,
 * auth_setting, account and location objects. Unknown JSON keys are skipped, so extra fields from
 * the server do not break parsing. Null references are omitted when the record is serialized.
 * Primitive fields such as prices, postage and quantity read as zero when absent, and arrays and
 * lists stay null rather than empty.
 */
package com.eltatix.ledi.data;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Goods {

	public Goods() {
		
	}

	public int id;
	public String name; // 商品名称
	public String brand;
	public int width;
	public int height;
	public String[] tags;
	public float weight;
	public String content; // 商品简介
	public String made_at; // 商品生产地
	public String made_in;
	public String material; // 商品材质
	public ArrayList<GoodsPicture> pictures;
	public int status;
	public GoodsSize size;
	public float original_price; // 商品原价
	public float current_price;
	public float postage; // 商品邮费
	public int quantity; // 商品总量
	public int payment;
	public int trade;
	public int postage_payment;
	public boolean is_official;
	public String video_url;
	public String trade_remark;
	public GoodsAuth auth_setting;
	public String shop_url;
	public String share_pic_url;
	public LediAccount account;
	public LediLocation location;
	public double[] coordinate;
}
