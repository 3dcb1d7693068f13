/*
 * Serializable holder for one goods line of an order: name, image, attribute text, count and
 * amount. Every value is kept as a string with a plain getter and setter and no parsing or checks,
 * so callers must convert goodsNum or goodsAmount themselves before doing any arithmetic.
 */
package com.valtavex.user.payment.model;

import java.io.Serializable;

public class OrderGoodsModel implements Serializable{

    private String goodsAmount;
    private String goodsAttr;
    private String goodsImg;
    private String goodsName;
    private String goodsNum;

    public String getGoodsAmount() {
        return goodsAmount;
    }

    public String getGoodsAttr() {
        return goodsAttr;
    }

    public String getGoodsImg() {
        return goodsImg;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsNum() {
        return goodsNum;
    }

    public void setGoodsAmount(String goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public void setGoodsAttr(String goodsAttr) {
        this.goodsAttr = goodsAttr;
    }

    public void setGoodsImg(String goodsImg) {
        this.goodsImg = goodsImg;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setGoodsNum(String goodsNum) {
        this.goodsNum = goodsNum;
    }
}
