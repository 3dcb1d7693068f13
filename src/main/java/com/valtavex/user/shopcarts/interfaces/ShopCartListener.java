/*
 * Callbacks for cart count edits, deletion, opening goods details and submitting one shop's order.
 */
package com.valtavex.user.shopcarts.interfaces;

public interface ShopCartListener {
	void onChangeCount(int position, String cartId, String count);

    void onDelete();

    void openGoodDetail(String id);

    void submitOrder(String ruID);
}
