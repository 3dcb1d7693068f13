/*
 * Checks that ShowMapByLatLngActivity, built with no intent extras, shows exactly one marker on
 * its map, with the expected latitude and title.
 */
package com.valtavex.user.map;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.valtavex.user.AppTest;
import com.valtavex.user.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** §4 A fixed point on a map (nothing opens it). */
public class ShowMapByLatLngActivityTest extends AppTest {

    @Test
    public void showsTheFixedPointWithAMarker() {
        ShowMapByLatLngActivity a = Robolectric.buildActivity(ShowMapByLatLngActivity.class).setup().get();
        List<Marker> markers = ((MapView) a.findViewById(R.id.map)).getMap().getMapScreenMarkers();
        assertEquals(1, markers.size());
        // The latitude is a double, so it is compared within a tolerance of 1e-6 degrees.
        assertEquals(39.917460, markers.get(0).getPosition().latitude, 1e-6);
        assertEquals("标题", markers.get(0).getTitle());
    }
}
