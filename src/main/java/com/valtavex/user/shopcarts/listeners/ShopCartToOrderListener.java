/*
 * Declares an empty public class with no fields or methods.
 */
package com.valtavex.user.shopcarts.listeners;

public class ShopCartToOrderListener {
}
