/*
 * Shows a 2D AMap with one draggable marker at a fixed coordinate, its info window opened at once.
 * The MapView needs the activity's lifecycle passed on, so onCreate, onResume, onPause,
 * onSaveInstanceState and onDestroy each forward the call after the superclass method runs.
 */
package com.valtavex.user.map;

import android.os.Bundle;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.valtavex.user.BaseActivity;
import com.valtavex.user.R;

/**
 * @Description 展示地图上的位置
 */
public class ShowMapByLatLngActivity extends BaseActivity implements View.OnClickListener {
    private LatLng position = new LatLng(39.917460, 116.396481);
    private MarkerOptions markerOptions;
    private Marker marker;
    private AMap aMap;
    private MapView mapView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showmap_bylatlng);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView receives the saved state before initMap calls getMap.
        mapView.onCreate(savedInstanceState);
        initMap();
    }
    private void initMap() {
        // The null check makes getMap and addMarker run only once per activity instance.
        if (aMap == null) {
            aMap = mapView.getMap();
            addMarker();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
    /**
     * 往地图上添加一个Marker
     */
    private void addMarker() {
        markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(210.0F))
                .position(position)
                .title("标题")
                .snippet("详细信息")
                .draggable(true);
        marker=aMap.addMarker(markerOptions);
        // Opening the info window right after adding the marker shows its title and snippet
        // without a tap.
        marker.showInfoWindow();
    }



    @Override
    public void onClick(View v) {
        v.getId();
    }

}
