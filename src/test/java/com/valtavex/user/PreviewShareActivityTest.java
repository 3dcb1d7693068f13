/*
 * Tests the share preview screen for a goods item: its promo text, copying that text, saving
 * chosen images under the storage permission, and sending to another app. open logs in, grants
 * both storage permissions, starts the screen for goods 1 and returns once three images are shown.
 * Each test therefore begins from the same loaded state, with permissions it may change
 * afterwards.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PreviewShareActivityTest extends AppTest {

    static PreviewShareActivity open() {
        login("13800000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        PreviewShareActivity a = Robolectric.buildActivity(PreviewShareActivity.class,
                new Intent().putExtra("goods_id", "1")).setup().get();
        ViewGroup images = a.findViewById(R.id.ideaReturn_flexbox);
        waitFor(() -> images.getChildCount() == 3);
        return a;
    }

    @Test
    public void promoTextIsCopiedAndImagesSaved() {
        PreviewShareActivity a = open();
        String word = ((TextView) a.findViewById(R.id.previewShare_tvShareWord)).getText().toString();
        assertTrue(word.startsWith("【蓝牙降噪耳机】"));
        // The promo text ends with a parent_id parameter.
        assertTrue(word.endsWith("parent_id=1"));
        ViewGroup images = a.findViewById(R.id.ideaReturn_flexbox);
        // After the third image's chooser is clicked, the save below reports two images.
        images.getChildAt(2).findViewById(R.id.imgShare_imgChoose).performClick();
        // With write permission denied, the first save asks for it with request code 300.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.previewShare_llSave).performClick();
        assertEquals(300, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.previewShare_llSave).performClick();
        // Saving also puts the promo text on the clipboard.
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(word, clip.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> "2张图片已保存!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendingThePromoImageGoesUpToQq() {
        PreviewShareActivity a = open();
        // Installing a package under that name makes the target app appear installed, yet the
        // share still ends in an error toast.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        a.findViewById(R.id.previewShare_llQq).performClick();
        waitFor(() -> "onError: QQ未安装，无法分享".equals(ShadowToast.getTextOfLatestToast()));
    }
}
