/*
 * Holds process-wide runtime values in public static fields: server addresses, login token, user
 * ID, location, city and phone. It also defines constant names for response JSON keys and
 * SharedPreferences entries. The mutable fields have no synchronization and are lost when the
 * process ends unless they are written elsewhere. FreeCouponActivity reads token from here each
 * time it builds its request.
 */
package com.valtavex.user;

/**
 * 记录全局数据 该类主要记录运行时的临时数据
 */
public class Global {
    /**
     * 是否是调试模式
     */
    public static final boolean isDebug = true;

    /**
     * 接口地址
     */
    public static String apiUrl;

    /**
     * 网址
     */
    public static String urlHost;

    /**
     * 存放令牌
     */
    public static String token = "";

    /**
     * 存放用户ID
     */
    public static String encryptUserID = "";

    public static String isMarketer="";

    // http请求响应json字符串标签
    public static final String RESPONSE_STATE = "state";
    /**
     * Fixed string values compared with the response field named by RESPONSE_STATE;
     * RESPONSE_MESSAGE names the field that holds accompanying message text.
     */
    public static final String RESPONSE_STATE_NOLOGIN = "nologin";
    public static final String RESPONSE_STATE_NOADDRESS = "noaddress";
    public static final String RESPONSE_STATE_SUCCESS = "success";
    public static final String RESPONSE_MESSAGE = "msg";
    public static final String POST_PARAMETER = "params";

    //是否是第一次使用
    public static final String IS_FIRST_OPEN = "0";

    /**
     * 定位
     */
    public static String latitude = "23.027151" ;
    /**
     * Latitude and longitude are kept as strings and hold these defaults until a location is
     * written.
     */
    public static String longitude = "113.758409" ;
    public static String city = "";
    public static String umDeviceId = "";

    /**
     * 手机号码
     */
    public static String phone = "";

    // 网页URL
    public static String articleUrl = "mobile/index.php?r=article/index/articledetail&article_id="; //查看活动

    public static String ram = "0";

    public static final String SHARED_PREFERENCES_PUSHDATA = "pushdata"; // 存放推送数据
    public static final String SHARED_ALLOW_PUSH = "1";    // 允许推送

    public static final String GUIDE_INFO = "guide_info";   //引导页

    /**
     * 以下是SharedPreferences的配置
     */
    public static final String SHARED_PREFERENCES_USERINFO = "userinfo"; // 用户信息
    public static final String SHARED_PREFERENCES_PHONE = "phone"; // 登录手机号码
    public static final String SHARED_PREFERENCES_PASSWORD = "password"; // 用户密码
    public static final String SHARED_PREFERENCES_USERNAME = "userName"; // 用户昵称
    public static final String SHARED_PREFERENCES_TOKEN = "token"; // 令牌
    public static final String SHARED_PREFERENCES_USERID = "encryptUserID"; // 用户ID
    public static final String SHARED_PREFERENCES_LAT = "lat"; // 纬度
    public static final String SHARED_PREFERENCES_LNG = "lng"; // 经度
    public static final String SHARED_PREFERENCES_ISMARKETER = "isMarketer";
    public static final String SHARED_PREFERENCES_LATLNG = "latlng"; // 纬度 lat,lng
    public static final String SHARED_PREFERENCES_CITY = "city"; // 城市code
}
