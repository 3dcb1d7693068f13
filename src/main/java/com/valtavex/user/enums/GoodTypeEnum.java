/*
 * Four product kinds: normal or group-buy, each as a good or a service.
 */
package com.valtavex.user.enums;

//商品类型
public enum GoodTypeEnum {
    NormalGood,
    GroupGood,
    NormalService,
    GroupService
}
