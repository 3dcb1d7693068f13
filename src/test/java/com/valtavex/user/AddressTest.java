/*
 * Robolectric tests for the address screens against stub data. Each test logs in with a mobile
 * number, drives the list, edit and area-picker activities by clicking views, and waits out
 * asynchronous loads. It then checks both the visible rows and the stored addresses rows in
 * BargainData. Screens are chained by taking the intent a screen started for a result and passing
 * the child's result back to the caller with receiveResult.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.BargainData;

public class AddressTest extends AppTest {

    /** Follows the area picker the caller started, taps province, city and county, and hands the pick back. */
    static void pickArea(Activity caller, String province, String city, String county) {
        // Must be called right after the click that opened the picker, because it consumes that
        // pending started-for-result intent. The picker is expected to hold provinces as children
        // of one LinearLayout, and a city header whose text is exactly the city plus " | "
        // directly followed by a GridView of counties.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        AddressAreaSelActivity sel = Robolectric.buildActivity(AddressAreaSelActivity.class, started).setup().get();
        LinearLayout provinces = sel.findViewById(R.id.addressAreaSel_llProvince);
        for (int i = 0; i < provinces.getChildCount(); i++) {
            if (texts(provinces.getChildAt(i)).contains(province)) {
                provinces.getChildAt(i).performClick();
            }
        }
        android.view.ViewGroup cities = sel.findViewById(R.id.addressAreaSel_expandableListContent);
        // City rows appear only after the province click loads data, so this polls until the
        // county name shows up.
        waitFor(() -> texts(cities).contains(county));
        // The bound keeps i + 1 valid for reading the grid that follows a city header.
        for (int i = 0; i + 1 < cities.getChildCount(); i++) {
            if (texts(cities.getChildAt(i)).equals(city + " | ")) {
                GridView counties = (GridView) cities.getChildAt(i + 1);
                for (int j = 0; j < counties.getChildCount(); j++) {
                    if (texts(counties.getChildAt(j)).contains(county)) {
                        // Fires the grid's item listener as a tap would, passing the view position
                        // as both the position and the id.
                        counties.performItemClick(counties.getChildAt(j), j, j);
                    }
                }
            }
        }
        // Choosing a county must finish the picker; its result code and intent are then delivered
        // to the caller.
        assertTrue(sel.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
    }

    private static AddressListActivity list(String type) {
        // A null type sends no "type" extra, which is the mode where tapping a row returns that
        // address.
        Intent intent = type == null ? new Intent() : new Intent().putExtra("type", type);
        AddressListActivity a = Robolectric.buildActivity(AddressListActivity.class, intent).setup().get();
        // Waits for at least one row, so it only suits accounts that already have addresses.
        waitFor(() -> rows(a).getChildCount() > 0);
        return a;
    }

    private static LinearLayout rows(AddressListActivity a) {
        return a.findViewById(R.id.addressList_llContent);
    }

    private static void fill(Activity a, String name, String mobile, String address) {
        ((EditText) a.findViewById(R.id.addressEdit_etUserName)).setText(name);
        ((EditText) a.findViewById(R.id.addressEdit_etMobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.addressEdit_etAddress)).setText(address);
    }

    @Test
    public void listsMyAddresses() {
        login("13800000001");
        AddressListActivity a = list("addrManager");
        assertEquals(1, rows(a).getChildCount());
        String s = texts(rows(a));
        assertTrue(s, s.contains("小羊") && s.contains("13800000001") && s.contains("广东东莞常平镇常平大道1号") && s.contains("已设为默认"));
    }

    @Test
    public void addsAnAddressWithAPickedArea() {
        login("13800000002");
        AddressListActivity a = list("addrManager");
        a.findViewById(R.id.addressList_tvAdd).performClick();
        // peek reads the started intent without consuming it. The copy is kept so the edit result
        // can be returned to the list later.
        Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
        AddressEditActivity edit = next(a, AddressEditActivity.class);
        fill(edit, "阿明妈妈", "13900000009", "文一西路9号");
        edit.findViewById(R.id.addressEdit_llRegionSel).performClick();
        pickArea(edit, "浙江省", "杭州市", "西湖区");
        assertEquals("浙江省杭州市西湖区", ((TextView) edit.findViewById(R.id.addressEdit_tvArea)).getText().toString());
        edit.findViewById(R.id.addressEdit_tvSave).performClick();
        waitFor(edit::isFinishing);
        Map<String, Object> row = BargainData.row("addresses", "consignee", "阿明妈妈");
        // Checks the stub row saved under the consignee name: the district id of the picked county
        // and a non-default flag.
        assertEquals("330106", row.get("districtid"));
        assertEquals("0", row.get("is_default"));
        // Returns the edit result to the list, which is expected to reload and show a second row.
        shadowOf(a).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> rows(a).getChildCount() == 2);
        assertTrue(texts(rows(a)).contains("浙江省杭州市西湖区文一西路9号"));
    }

    @Test
    public void refusesAMobileThatIsNoMobileNumber() {
        login("13800000002");
        AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class).setup().get();
        // The number starts with 2, so saving is refused on the phone check even though the area
        // is validly picked.
        fill(edit, "阿明", "23900000009", "文一西路9号");
        edit.findViewById(R.id.addressEdit_llRegionSel).performClick();
        pickArea(edit, "北京市", "北京市", "海淀区");
        edit.findViewById(R.id.addressEdit_tvSave).performClick();
        assertEquals("电话号码格式不正确!", ShadowToast.getTextOfLatestToast());
        // The row count for user_id 2 stays at 1, showing that nothing was saved.
        assertEquals(1, BargainData.rows("addresses", "user_id", "2").size());
    }

    @Test
    public void asksForTheAreaBeforeSaving() {
        login("13800000002");
        AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class).setup().get();
        fill(edit, "阿明", "13900000009", "文一西路9号");
        // No area has been picked, so saving stops at the area check and the screen stays open.
        edit.findViewById(R.id.addressEdit_tvSave).performClick();
        assertEquals("所在区域不能为空!", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editsAnAddressKeepingItsArea() {
        login("13800000001");
        AddressListActivity a = list("addrManager");
        rows(a).getChildAt(0).findViewById(R.id.addressList_btnEdit).performClick();
        AddressEditActivity edit = next(a, AddressEditActivity.class);
        ((EditText) edit.findViewById(R.id.addressEdit_etAddress)).setText("常平大道2号");
        // Only the street text changes; the stored district must keep its earlier value.
        edit.findViewById(R.id.addressEdit_tvSave).performClick();
        waitFor(edit::isFinishing);
        Map<String, Object> row = BargainData.row("addresses", "address_id", "1");
        assertEquals("常平大道2号", row.get("address"));
        assertEquals("常平镇", row.get("district"));
    }

    @Test
    public void deletesAnAddressAndTheNextBecomesDefault() {
        login("13800000001");
        // Adds a second, non-default address for user 1 so that deleting the default row leaves
        // one to take over.
        BargainData.insert("addresses", "address_id", "user_id", "1", "consignee", "小羊", "mobile", "13800000001",
                "province", "北京市", "city", "北京市", "district", "海淀区", "address", "中关村1号", "is_default", "0");
        AddressListActivity a = list("addrManager");
        waitFor(() -> rows(a).getChildCount() == 2);
        rows(a).getChildAt(0).findViewById(R.id.addressList_btnDel).performClick();
        // Deleting asks for confirmation first; the latest dialog's confirm button completes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_sure).performClick();
        waitFor(() -> rows(a).getChildCount() == 1 && texts(rows(a)).contains("中关村1号"));
        assertNull(BargainData.row("addresses", "address_id", "1"));
        assertTrue(texts(rows(a)).contains("已设为默认"));
    }

    @Test
    public void setsTheDefaultAddress() {
        login("13800000001");
        BargainData.insert("addresses", "address_id", "user_id", "1", "consignee", "小羊", "mobile", "13800000001",
                "province", "北京市", "city", "北京市", "district", "海淀区", "address", "中关村1号", "is_default", "0");
        AddressListActivity a = list("addrManager");
        waitFor(() -> rows(a).getChildCount() == 2);
        View second = rows(a).getChildAt(1);
        second.findViewById(R.id.addressList_rlSetDefault).performClick();
        // The same row view is checked again, so the list must update that row in place.
        waitFor(() -> texts(second).contains("已设为默认"));
        assertTrue(texts(rows(a).getChildAt(0)).contains("设为默认"));
        // The stored flags move: address 1 drops to 0 and the inserted row becomes 1.
        assertEquals("0", BargainData.row("addresses", "address_id", "1").get("is_default"));
        assertEquals("1", BargainData.row("addresses", "address", "中关村1号").get("is_default"));
    }

    @Test
    public void picksTheDeliveryAddressForAnOrder() {
        login("13800000001");
        AddressListActivity a = list(null);
        rows(a).getChildAt(0).findViewById(R.id.addressListItem_llOut).performClick();
        // In pick mode a tap finishes the list at once, with result code 2 and the row's fields as
        // a Map in the "data" extra.
        assertTrue(a.isFinishing());
        assertEquals(2, shadowOf(a).getResultCode());
        Map<?, ?> picked = (Map<?, ?>) shadowOf(a).getResultIntent().getSerializableExtra("data");
        assertEquals("1", picked.get("address_id"));
        assertEquals("常平大道1号", picked.get("address"));
    }
}
