/*
 * Cart line item whose fields are all strings except the isSelect flag. Only goods_number and
 * isSelect have setters, so they are the only two values code can change through this class.
 */
package com.valtavex.user.shopcarts.model;

public class ShopCartGoodsBean {
	private String rec_id;
	private String goods_id;
	private String goods_name;
	private String goods_img;
	private String goods_price;
	private String goods_number;
	private String goods_attr;
	private String status;
	/**
	 * Defaults to false, so a new item starts unselected until setSelect changes it.
	 */
	private boolean isSelect;

	public String getRec_id() {
		return rec_id;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public String getGoods_img() {
		return goods_img;
	}

	public String getGoods_price() {
		return goods_price;
	}

	public String getGoods_number() {
		return goods_number;
	}

	public void setGoods_number(String goods_number) {
		this.goods_number = goods_number;
	}

	public String getGoods_attr() {
		return goods_attr;
	}

	public String getStatus() {
		return status;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
}
