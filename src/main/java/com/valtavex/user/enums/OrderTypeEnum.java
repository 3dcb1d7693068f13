package com.valtavex.user.enums;

//订单类型
public enum OrderTypeEnum {
    /**
     * This is the order kind only; the goods kind is held in GoodTypeEnum.
     */
    SingleBuy, //单独购买
    GroupBuy //开团或参团购买
}
