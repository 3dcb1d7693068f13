/*
 * Builds a route-planning URI for one map app and passes it to startMap, which launches that app
 * or shows a not-installed toast. Every URI puts latitude before longitude, even though the
 * methods take longitude first.
 */
package com.valtavex.user.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 调起第三方地图App导航到目的地(坐标为高德/国测局坐标 gcj02)
 */
public class ThirdPartyMapsGuide {

    //高德地图
    public static void goToGaoDeMap(Context context, String address, String lng, String lat) {
        // Only the address is URI-encoded; lat and lng are inserted exactly as given.
        startMap(context, "amapuri://route/plan/?dlat=" + lat + "&dlon=" + lng + "&dname=" + Uri.encode(address)
                + "&dev=0&t=0", "com.autonavi.minimap", "请先安装高德地图");
    }

    //百度地图
    public static void goToBaiduActivity(Context context, String address, double lng, double lat) {
        // The whole destination, including the | and : separators, is encoded as one value; for
        // example, lat 23.1 and lng 113.3 start it as latlng:23.1,113.3.
        startMap(context, "baidumap://map/direction?destination=" + Uri.encode("latlng:" + lat + "," + lng + "|name:" + address)
                + "&coord_type=gcj02&mode=driving&src=" + context.getPackageName(), "com.baidu.BaiduMap", "请先安装百度地图");
    }

    //腾讯地图
    public static void goToTencentMap(Context context, String address, double lng, double lat) {
        startMap(context, "qqmap://map/routeplan?type=drive&to=" + Uri.encode(address) + "&tocoord=" + lat + "," + lng
                + "&referer=" + context.getPackageName(), "com.tencent.map", "请先安装腾讯地图");
    }

    private static void startMap(Context context, String uri, String packageName, String notInstalled) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Limiting the intent to one package means a missing app raises ActivityNotFoundException
        // instead of opening another app.
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, notInstalled, Toast.LENGTH_SHORT).show();
        }
    }
}
