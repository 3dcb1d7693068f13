/*
 * Static helpers for session and push handling. clearData wipes the login fields in Global and the
 * userinfo preferences, resets stored push data, broadcasts logout and opens LoginActivity.
 * upIsMarketer persists a changed marketer flag, but only for a logged-in user. pushClick routes a
 * tapped push payload map to a goods or order detail screen by handleType and goods_type.
 * pushDataToFormatData turns a JSON payload into a prefix-plus-ID code, and getTotalMemory reads
 * total RAM from /proc/meminfo.
 */
package com.valtavex.user.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.orders.GoodsOrderDetailActivity;
import com.valtavex.user.orders.ServiceOrderDetailActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;

public class DataUtil {
	//清除所有用户登录信息
	public static void clearData(Context context) {
		// Runs only while logged in, so a repeated call does nothing; Global.token must not be
		// null or equals throws.
		if (!Global.token.equals("")) {
			Global.token = "";
			Global.encryptUserID = "";
			Global.phone = "";
			Global.isMarketer = "";
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"userinfo", 0).edit();
			// Keys are set to empty strings rather than removed, matching the empty-token check
			// used for the logged-in test.
			editor.putString("token", "");
			editor.putString("encryptUserID", "");
			editor.putString("phone", "");
			editor.putString("isMarketer", "");//0非推手 1是推手
			editor.commit();
			SharedPreferences.Editor pushEditor = context.getSharedPreferences(
					"pushdata", 0).edit();
			// The stored push list becomes an empty JSON array.
			pushEditor.putString("data", "[]");
			pushEditor.commit();
			// Receivers registered for the logout action are notified before the login screen
			// opens.
			context.sendBroadcast(new Intent("logout"));//退出登录标志
			Intent userIntent = new Intent();
			// No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in should be an Activity.
			userIntent.setClass(context, LoginActivity.class);
			context.startActivity(userIntent);
		}
	}

	//返回格式化内存值
	public static String getTotalMemory() {
		// Stays 0 when reading fails, which formats as 0.00.
		double double_memory = 0;
		try {
			FileReader localFileReader = new FileReader("/proc/meminfo");
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			// The first line has the form "MemTotal: 3882124 kB", and splitting on whitespace puts
			// the kB count at index 1.
			String line = localBufferedReader.readLine();// 读取meminfo第一行,系统总内存大小
			String[] arrayOfString = line.split("\\s+");
			for (String num : arrayOfString) {
				String str = num + "\t";
			}
			// Example: 3882124 kB / 1024 / 1024 ≈ 3.7023, returned as "3.70". Only IOException is
			// caught, so a non-numeric field throws NumberFormatException to the caller.
			int total = Integer.valueOf(arrayOfString[1]).intValue();// 获得系统总内存,单位是KB
			double_memory = (total / 1024.0 / 1024.0);
			localBufferedReader.close();
		} catch (IOException e) {
			CrashReport.postCatchedException(e);
		}
		// Two fixed decimals with at least one integer digit.
		DecimalFormat df = new DecimalFormat("######0.00");
		return df.format(double_memory);
	}
	//处理推送消息点击事件
	public static void pushClick(Context context, Map<String, Object> pushData) {
		Intent intent = new Intent();
		// handleType must be present and non-null or toString throws; unmatched handleType values
		// do nothing.
		switch (pushData.get("handleType").toString()) {
			case "goods":
				if(pushData.containsKey("goods_id") && pushData.containsKey("goods_type")){
					String product_id = pushData.get("goods_id").toString();
					String seller_goods_type = pushData.get("goods_type").toString();
					intent.putExtra("goods_id", product_id);
					// Goods type 1 opens the group-buy detail screen and 4 the service detail
					// screen; any other type only shows a toast naming it.
					if(seller_goods_type.equals("1")){
						intent.setClass(context, TuanGoodDetailActivity.class);
						context.startActivity(intent);
					}else if(seller_goods_type.equals("4")){
						intent.setClass(context, ServiceDetailActivity.class);
						context.startActivity(intent);
					}else{
						Toast.makeText(context, "未知类型:"+seller_goods_type, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, "参数不全,无法跳转", Toast.LENGTH_SHORT).show();
				}
				break;
			case "orderInfo":
				if(pushData.containsKey("goods_type") && pushData.containsKey("order_id")){
					String order_id = pushData.get("order_id").toString();
					String productType = pushData.get("goods_type").toString();
					intent.putExtra("order_id",order_id);
					// Types other than 1 and 4 fall through silently, with no toast, unlike the
					// goods branch.
					if (productType.equals("1")) {
						intent.setClass(context, GoodsOrderDetailActivity.class);
						context.startActivity(intent);
					}else if(productType.equals("4")){
						intent.setClass(context, ServiceOrderDetailActivity.class);
						context.startActivity(intent);
					}
				}else{
					Toast.makeText(context, "参数不全,无法跳转", Toast.LENGTH_SHORT).show();
				}
				break;
			// Routed exactly like orderInfo: goods type 1 opens the goods order detail screen, 4
			// the service order detail screen.
			case "orderRefund":
				if (pushData.containsKey("goods_type") && pushData.containsKey("order_id")) {
					String order_id = pushData.get("order_id").toString();
					String productType = pushData.get("goods_type").toString();
					intent.putExtra("order_id", order_id);
					if (productType.equals("1")) {
						intent.setClass(context, GoodsOrderDetailActivity.class);
						context.startActivity(intent);
					} else if (productType.equals("4")) {
						intent.setClass(context, ServiceOrderDetailActivity.class);
						context.startActivity(intent);
					}
				} else {
					Toast.makeText(context, "参数不全,无法跳转", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * 离线推送数据格式化
	 * @param pushData Json字符串
	 * @return 前缀 201拼团商品 202服务商品 501商品订单 502服务订单,后面拼接商品ID或订单ID;无法识别时返回空字符串
	 */
	public static String pushDataToFormatData(String pushData) {
		//JSON转Map
		Map<String, Object> pushDataMap = JsonUtil.Json2Map(pushData);
		//商品ID
		if (pushDataMap.containsKey("handleType")) {
			// An unmatched handleType, or goods without a usable type, breaks out to the
			// msg_detail check instead of returning.
			switch (pushDataMap.get("handleType").toString()) {
				case "goods":
					if (pushDataMap.containsKey("goods_id") && pushDataMap.containsKey("goods_type")) {
						if (pushDataMap.get("goods_type").toString().equals("1")) {//拼团
							// Example: {"handleType":"goods","goods_id":"88","goods_type":"4"}
							// gives "202,88".
							return "201," + pushDataMap.get("goods_id").toString();
						} else if (pushDataMap.get("goods_type").toString().equals("4")) {//服务
							return "202," + pushDataMap.get("goods_id").toString();
						}
					}
					break;
			}
		}
		// msg_detail holds a nested JSON string that is parsed a second time. Example:
		// {"orderID":"7","orderType":"2","goodsType":"4"} gives "502,7", while orderType "5" with
		// goodsType "4" gives "". orderType must be present even for goodsType "1", which ignores
		// it.
		if(pushDataMap.containsKey("open_type") && pushDataMap.containsKey("msg_type") && pushDataMap.containsKey("msg_detail")){
			if(pushDataMap.get("open_type").toString().equals("app_page") && pushDataMap.get("msg_type").toString().equals("order")){
				Map<String, Object> msg_detail = JsonUtil.Json2Map(pushDataMap.get("msg_detail").toString());
				if(msg_detail.containsKey("orderID") && msg_detail.containsKey("orderType") && msg_detail.containsKey("goodsType")){
					if(msg_detail.get("goodsType").toString().equals("1")){//商品
						return "501," + msg_detail.get("orderID").toString();
					}else if(msg_detail.get("goodsType").toString().equals("4") && !msg_detail.get("orderType").toString().equals("5")){//服务
						return "502," + msg_detail.get("orderID").toString();
					}
				}
			}
		}
		// Empty when neither payload shape matches.
		return "";
	}

	//更新推手状态
	public static void upIsMarketer(Context context, String isMarketer) {
		//状态未变化或用户未登录时跳出
		if (!isMarketer.equals(Global.isMarketer) && !Global.token.equals("")) {
			// isMarketer must not be null. Global is updated only after the preference commit.
			SharedPreferences.Editor marketerEditor = context.getSharedPreferences(
					"userinfo", 0).edit();
			marketerEditor.putString("isMarketer", isMarketer);//0非推手 1是推手
			marketerEditor.commit();
			Global.isMarketer = isMarketer;
		}
	}
}
