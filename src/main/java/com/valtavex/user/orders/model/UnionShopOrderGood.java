/*
 * Read-only record of one ordered item whose name, thumbnail, attributes, price and quantity are
 * all strings. No method here sets them, and any arithmetic on price or quantity needs parsing
 * first.
 */
package com.valtavex.user.orders.model;

public class UnionShopOrderGood {

    private String goods_name;
    private String goods_thumb;
    private String goods_attr;
    private String goods_price;
    private String goods_number;

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoods_thumb() {
        return goods_thumb;
    }

    public String getGoods_attr() {
        return goods_attr;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public String getGoods_number() {
        return goods_number;
    }
}
