/*
 * Gson model for one shop's block in the cart: its goods list, shop ID, seller type, shop name and
 * a shop-wide selection flag. The selection flag has two getter names and two setter names, and
 * all of them read or write the same field.
 */
package com.valtavex.user.shopcarts.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ShopCartDatasModel implements Cloneable{
	/**
	 * Gson fills this from the JSON key goodsshop rather than from the field name.
	 */
	@SerializedName("goodsshop")
	private List<ShopCartGoodsBean> goods;
	private boolean isSelect_shop;
	private String ru_id;
	private String seller_type;
	private String shop_name;

	/**
	 * Object.clone copies fields one by one, so the copy shares the same goods list instance; null
	 * is returned only if cloning is refused, which implementing Cloneable prevents.
	 */
	@Override
	public ShopCartDatasModel clone() {
		ShopCartDatasModel o = null;
		try {
			o = (ShopCartDatasModel) super.clone();
		} catch (CloneNotSupportedException e) {

		}
		return o;
	}

	public List<ShopCartGoodsBean> getGoods() {
		return goods;
	}

	public boolean getIsSelect_shop() {
		return isSelect_shop;
	}

	public String getRu_id() {
		return ru_id;
	}

	public String getSeller_type() {
		return seller_type;
	}

	public String getShop_name() {
		return shop_name;
	}

	public boolean isSelect_shop() {
		return isSelect_shop;
	}

	public void setGoods(List<ShopCartGoodsBean> goods) {
		this.goods = goods;
	}

	public void setIsSelect_shop(boolean isSelect_shop) {
		this.isSelect_shop = isSelect_shop;
	}

	public void setRu_id(String ru_id) {
		this.ru_id = ru_id;
	}

	public void setSelect_shop(boolean isSelect_shop) {
		this.isSelect_shop = isSelect_shop;
	}

	public void setSeller_type(String seller_type) {
		this.seller_type = seller_type;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

}
