/*
 * Drives the share menus of several screens and checks how far each share gets. A WeChat share
 * ends in the sentToWeChat check, a QQ share ends in the "请先下载QQ" toast, and a save writes a
 * picture file. Each test builds its screen through open and clicks the share button. It then
 * clicks an entry in the dialog Robolectric last recorded as shown, so the menu must already be
 * open when that lookup runs. shareCode grants storage permissions and opens the invite-code
 * screen for two tests.
 */
package com.valtavex.user;

import static com.valtavex.user.goods.TuanGoodDetailTest.sentToWeChat;
import static com.valtavex.user.goods.TuanGoodDetailTest.toast;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.valtavex.user.dialog.BargainSuccessShareDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Sharing to WeChat and QQ: both are outside apps, absent here; a share goes as far as their SDKs. */
public class ShareTest extends AppTest {

    /**
     * Builds the activity with its intent and runs it through setup. Extras are read as key-value
     * pairs, so ("shopId", "3") puts shopId=3, and an odd trailing key is dropped because the loop
     * needs i + 1 in range.
     */
    static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void sharesAServiceShopLinkToMoments() {
        ServiceIndexActivity a = open(ServiceIndexActivity.class, "shopId", "3");
        a.findViewById(R.id.serviceIndex_llShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareLink_llpyq).performClick();
        sentToWeChat();
    }

    @Test
    public void sharesANoticeLinkToQzone() {
        NoticeDetailActivity a = open(NoticeDetailActivity.class, "aID", "1", "type", "0", "title", "新手指引");
        a.findViewById(R.id.noticeDetail_imgShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareLink_llQzone).performClick();
        toast("请先下载QQ");
    }

    static MyShareCodeActivity shareCode() {
        // The storage permissions are granted before the activity is built, so any permission
        // check it makes passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyShareCodeActivity a = open(MyShareCodeActivity.class, "userCode", "images/qrcode/1.png", "userName", "小羊",
                "userPic", "data/images/avatar/1.png");
        a.findViewById(R.id.personShare_imgShare).performClick();
        return a;
    }

    @Test
    public void sharesMyInviteCodePictureToWeChatAndQq() {
        shareCode();
        // The menu is held in a local so the QQ entry is clicked on the same dialog after the
        // WeChat share.
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.shareWay_llWxFriend).performClick();
        sentToWeChat();
        menu.findViewById(R.id.shareWay_llQq).performClick();
        toast("请先下载QQ");
    }

    @Test
    public void savesMyInviteCodePicture() {
        MyShareCodeActivity a = shareCode();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareWay_llSave).performClick();
        toast("保存成功!");
        // File.length() gives 0 for a missing file, so this checks both that the picture exists
        // and that it has content.
        assertTrue(new File(a.getExternalFilesDir(null), "share/personShareCode.jpg").length() > 0);
    }

    @Test
    public void showsOffAWonBargainOnWeChat() {
        // The host activity is only created, not set up; the dialog is built and shown over it
        // directly.
        BargainShareActivity host = Robolectric.buildActivity(BargainShareActivity.class).get();
        Dialog d = new BargainSuccessShareDialog(host, "1", "images/goods/3.jpg");
        d.show();
        d.findViewById(R.id.bargainSuccessShare_llShareLeft).performClick();
        sentToWeChat();
    }
}
