/*
 * Serializable holder for one shop's part of an order: shop name and logo, order id and serial
 * text, the goods lines as a list of OrderGoodsModel, a total fee string and a numeric balance.
 * Each setter stores the reference it receives, so the list stays shared with the caller.
 */
package com.valtavex.user.payment.model;

import java.io.Serializable;
import java.util.List;

public class OrderGoodsShopModel implements Serializable{

    /**
     * This is the only numeric field; it reads 0.0 if never set, while every other field reads
     * null.
     */
    private double balance;
    /**
     * Stays null until setOrderGoodsModel runs, so readers must check before iterating.
     */
    private List<OrderGoodsModel> orderGoodsModel;
    private String order_id;
    private String order_sn;
    private String shopLogo;
    private String shopName;
    private String total_fee;

    public double getBalance() {
        return balance;
    }

    public List<OrderGoodsModel> getOrderGoodsModel() {
        return orderGoodsModel;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public String getShopName() {
        return shopName;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setOrderGoodsModel(List<OrderGoodsModel> orderGoodsModel) {
        this.orderGoodsModel = orderGoodsModel;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }
}
