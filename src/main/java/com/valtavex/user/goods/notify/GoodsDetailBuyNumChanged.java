/*
 * Immutable event carrying a single quantity, fixed at construction and read through getNum.
 */
package com.valtavex.user.goods.notify;

/**
 * 商品规格弹窗中购买数量改变的事件
 */
public class GoodsDetailBuyNumChanged {
    private final int num;

    public GoodsDetailBuyNumChanged(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }
}
