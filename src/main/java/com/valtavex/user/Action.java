/*
 * Collects string constants used as broadcast action names, so senders and receivers share one
 * value; AboutActivity, for example, builds its IntentFilter from HIDE_PROGRESS. A receiver gets
 * an intent only when the action string matches exactly.
 */
package com.valtavex.user;

/**
 * activity 交互广播
 */
public class Action {
    /**
     * IntentFilter matching compares these values as exact strings, so each value must stay unique
     * in this class; two constants sharing one value would trigger each other's receivers, and
     * changing a value stops it matching anything still sending the old string.
     */
    public static final String BARGAIN_ADDRESS_RESULT = "bargain_address_result";
    public static final String ORDER_LIST_FRAGMENT_RELOAD = "order_list_fragment_reload";

    //微信授权成功
    public static final String WX_EMPOWER_SUCCESS = "wx_empower_success";
    //支付取消
    public static final String PAY_CANCEl = "pay_cancel";
    //面对面支付成功
    public static final String FACE_PAY_SUCCESS = "face_pay_success";
    //个人中心填加银行卡成功
    public static final String BANK_ADD_SUCCESS = "bank_add_success";
    //购买套餐成功
    public static final String PKG_BUY_SUCCESS = "pgk_buy_success";
    //商家结算页面支付界面广播
    public static final String BUSINESS_PAY_SUCCESS = "business_success";
    //分享成功
    public static final String SHARE_SUCCESS = "share_success";
    //分享取消
    public static final String SHARE_CANCEL = "share_cancel";
    //支付成功完成通知
    public static final String PAY_SUCCESS = "pay_success";
    public static final String FAV_FRAGMENT_RELOAD = "fav_fragment_reload";
    //点我免单页面提交订单
    public static final String PZFREE_ADDORDER_SUCCESS = "pzfree_addorder_success";
    //平台公告已读
    public static final String PLATFORM_NOTICE_READ = "platform_notice_read";

    public static final String BARGAIN_COMMENT_SUCCESS = "bargain_comment_success";

    public static final String ORDER_TIME_UP = "order_time_up";

    public static final String GET_NEW_PUSH = "get_new_push";

    /**
     * Values carry no package prefix, so they are matched exactly as written.
     */
    public static final String LOGOUT = "logout";

    public static final String LOGIN_SUCCESS = "login_success";

    //隐藏分享窗口
    public static final String HIDE_SHARE_DIALOG = "hide_share_dialog";

    public static final String SERVICE_ORDER_DETAIL = "service_order_detail";
    //拼团邀请刷新
    public static final String INVITE_PIN_REFRESH = "invite_pin_refresh";
    //商品订单详情
    public static final String GOODS_ORDER_DETAIL = "goods_order_detail";
    //用户资料刷新
    public static final String USERINFO_UP_SUCCESS = "userinfo_up_success";
    //订单地址删除通知
    public static final String ORDER_ADDRESS_DEL = "order_address_del";
    //推送上线
    public static final String PUSH_ONLINE = "push_online";
    //隐藏加载进度
    public static final String HIDE_PROGRESS = "hide_progress";

    //底部导航
    public static final String INIT_NAVIGATION = "init_navigation";
}
