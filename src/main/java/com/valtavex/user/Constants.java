/*
 * Holds shared constants: the endpoint for API calls, the integer result codes that request
 * handlers read from Message.what (the activities here act on SUCCESS and FAIL), and the keys,
 * redirect URL, scope list and FileProvider authority for the Weibo, WeChat and QQ integrations.
 */
package com.valtavex.user;

//公共数据类
public class Constants {
    //接口地址
    public static final String apiUrl = "http://www.shop.example/api/app.php";//接口地址

    //消息类型
    public static final int SUCCESS = 1;//成功
    public static final int FAIL = 2;//失败
    public static final int NEEDVCODE = 3;//需要验证码
    public static final int UnLogin = 4;//未登录
    public static final int NEEDBINDADDRESS = 5;//需要絕定送货地址

    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";    //微博 AppKey
    public static final String WEIBO_APP_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html\"";  //重定向url
    /**
     * Joined at compile time into one comma-separated list with no spaces.
     */
    public static final String WEIBO_APP_SCOPE ="email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write," +
            "statuses_to_me_read,follow_app_official_microblog," +
            "invitation_write";//授权高级功能列表


    public static final String WX_APP_ID = "YOUR_WX_APP_ID";//公众平台appid



    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";//腾讯QQ id
    public static final String QQ_APP_AUTHORITIES = "com.valtavex.user.fileprovider";//注意必须根据包名更改！
}
