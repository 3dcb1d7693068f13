package com.valtavex.user.enums;

//底部显示按钮类型
public enum GoodDetailButtonType {
    /**
     * The first two values are for normal goods and the last two for group goods.
     */
    normalAddToCart,//普通商品加入购物车
    normalBuyNow, //普通商品立即购买
    groupingSingleBuy, //拼团商品单独购买
    groupingBuy //拼团商品开团或参团购买
}
