/*
 * Holds one order's summary as ten plain strings, written and read only through the setters and
 * getters below, with no parsing, checks or derived values.
 */
package com.valtavex.user.orders.model;

public class UnionOrderInfo {

    /**
     * Every field, including the paid flag, state, count and amount, is kept as text, so callers
     * must convert them and handle null or non-numeric values themselves.
     */
    private String add_time;
    private String consignee;
    private String goods_num;
    private String is_paid;
    private String mobile;
    private String order_amount;
    private String order_sn;
    private String order_state;
    private String pay_id;
    private String shipping_address;

    /**
     * Getters return the stored reference as is, so an unset field comes back as null.
     */
    public String getAdd_time() {
        return add_time;
    }

    public String getConsignee() {
        return consignee;
    }

    public String getGoods_num() {
        return goods_num;
    }

    public String getIs_paid() {
        return is_paid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOrder_amount() {
        return order_amount;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public String getOrder_state() {
        return order_state;
    }

    public String getPay_id() {
        return pay_id;
    }

    public String getShipping_address() {
        return shipping_address;
    }

    /**
     * Setters store whatever is passed, null included, with no trimming or format check.
     */
    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }

    public void setConsignee(String consignee) {
        this.consignee = consignee;
    }

    public void setGoods_num(String goods_num) {
        this.goods_num = goods_num;
    }

    public void setIs_paid(String is_paid) {
        this.is_paid = is_paid;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOrder_amount(String order_amount) {
        this.order_amount = order_amount;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public void setOrder_state(String order_state) {
        this.order_state = order_state;
    }

    public void setPay_id(String pay_id) {
        this.pay_id = pay_id;
    }

    public void setShipping_address(String shipping_address) {
        this.shipping_address = shipping_address;
    }
}
