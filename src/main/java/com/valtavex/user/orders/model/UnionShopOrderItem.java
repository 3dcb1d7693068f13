/*
 * Holds one shop's part of an order: shop and payment descriptors as strings, a numeric balance,
 * and the list of goods bought from that shop.
 */
package com.valtavex.user.orders.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UnionShopOrderItem implements Cloneable{

    /**
     * The only numeric field; unset it stays 0.0, unlike the string fields, which stay null.
     */
    private double balance;

    private String logo_thumb;
    private String online_pay;
    private String online_pay_desc;
    private String order_id;
    private String order_sn;
    private String ru_id;
    private String rz_shopName;
    private String seller_type;

    /**
     * Gson reads and writes this list under the JSON key "goods" rather than the field name.
     */
    @SerializedName("goods")
    private List<UnionShopOrderGood> unionShopOrderGoods;

    public double getBalance() {
        return balance;
    }

    public String getLogo_thumb() {
        return logo_thumb;
    }

    public String getOnline_pay() {
        return online_pay;
    }

    public String getOnline_pay_desc() {
        return online_pay_desc;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public String getRu_id() {
        return ru_id;
    }

    public String getRz_shopName() {
        return rz_shopName;
    }

    public String getSeller_type() {
        return seller_type;
    }

    /**
     * Returns the list itself, not a copy, so changes made by the caller show up in this item; it
     * is null when never set.
     */
    public List<UnionShopOrderGood> getUnionShopOrderGoods() {
        return unionShopOrderGoods;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setLogo_thumb(String logo_thumb) {
        this.logo_thumb = logo_thumb;
    }

    public void setOnline_pay(String online_pay) {
        this.online_pay = online_pay;
    }

    public void setOnline_pay_desc(String online_pay_desc) {
        this.online_pay_desc = online_pay_desc;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public void setRu_id(String ru_id) {
        this.ru_id = ru_id;
    }

    public void setRz_shopName(String rz_shopName) {
        this.rz_shopName = rz_shopName;
    }

    public void setSeller_type(String seller_type) {
        this.seller_type = seller_type;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list are seen here.
     */
    public void setUnionShopOrderGoods(List<UnionShopOrderGood> unionShopOrderGoods) {
        this.unionShopOrderGoods = unionShopOrderGoods;
    }
}
