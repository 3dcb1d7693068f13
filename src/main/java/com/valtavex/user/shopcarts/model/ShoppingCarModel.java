/*
 * Root cart model: a list of per-shop groups, each holding that shop's goods.
 */
package com.valtavex.user.shopcarts.model;

import java.util.List;

public class ShoppingCarModel implements Cloneable{
	private List<ShopCartDatasModel> datas;
	public List<ShopCartDatasModel> getDatas() {
		return datas;
	}
	public void setDatas(List<ShopCartDatasModel> datas) {
		this.datas = datas;
	}
}
