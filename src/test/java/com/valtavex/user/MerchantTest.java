/*
 * Follows a user through joining as a merchant. join taps 加入我们 on the Mine tab and returns the
 * intent that tap starts. merchant finds or adds user 1's row in the stub store's merchants table
 * and sets fields on it, so each test seeds the state that decides where join leads: the protocol,
 * the application form, or the review screen with its rejected, approved, paid and pending panels.
 * The tests also cover submitting the form, paying the deposit by Alipay and downloading the
 * seller app.
 */
package com.valtavex.user;

import static com.valtavex.user.ProfileTest.pickPictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valtavex.user.version.DownloadAppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.Store;

/** Joining as a merchant: the protocol, the application, its review panels, the deposit, the seller app. */
public class MerchantTest extends AppTest {

    /** Taps 加入我们 on the Mine tab and gives the screen it opens. */
    static Intent join() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_llMine).performClick();
        // The Mine page is built only after its tab is clicked, so the join button is looked up
        // once it exists.
        waitFor(() -> main.findViewById(R.id.mine_llJoin) != null);
        main.findViewById(R.id.mine_llJoin).performClick();
        // peek leaves the intent queued for getNextStartedActivity to take.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * kv is read as key/value pairs, and an odd count throws on the missing value. With no pairs,
     * merchant just returns the row, first adding one for user 1 if none exists.
     */
    static Map<String, Object> merchant(String... kv) {
        Map<String, Object> m = Store.find("merchants", "user_id", "1");
        if (m == null) {
            m = new java.util.LinkedHashMap<>();
            m.put("user_id", "1");
            Store.table("merchants").add(m);
        }
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    static EnterReviewActivity review() {
        Intent i = join();
        // review expects the merchant row to already hold an audit state, since without one join
        // opens a different screen.
        assertEquals(EnterReviewActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(EnterReviewActivity.class, i).setup().get();
    }

    @Test
    public void joiningStartsWithTheProtocol() throws Exception {
        login("13800000001");
        Intent i = join();
        assertEquals(CooperationProtocolActivity.class.getName(), i.getComponent().getClassName());
        CooperationProtocolActivity p = Robolectric.buildActivity(CooperationProtocolActivity.class, i).setup().get();
        String url = shadowOf((WebView) p.findViewById(R.id.cooperationProtocol_webContent)).getLastLoadedUrl();
        // The protocol URL ends in the seller article path, and the page at that URL is then
        // fetched over OkHttp.
        assertTrue(url, url.endsWith("mobile/index.php?r=article/index/sellerarticle&article_id=67"));
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page.contains("商家入驻协议"));
    }

    @Test
    public void agreeingOpensTheForm() {
        login("13800000001");
        CooperationProtocolActivity p = Robolectric.buildActivity(CooperationProtocolActivity.class,
                new Intent().putExtra("url", "mobile/index.php?r=article/index/sellerarticle&article_id=67")).setup().get();
        p.findViewById(R.id.cooperationProtocol_llGo).performClick();
        waitFor(p::isFinishing);
        next(p, CooperationActivity.class);
        // Agreeing stores agree 1 on the merchant row, and join then opens the form instead of the
        // protocol.
        assertEquals("1", merchant().get("agree"));
        assertEquals(CooperationActivity.class.getName(), join().getComponent().getClassName());
    }

    @Test
    public void submitTheApplication() throws Exception {
        login("13800000001");
        merchant("agree", "1");
        CooperationActivity c = Robolectric.buildActivity(CooperationActivity.class).setup().get();
        int[] fields = {R.id.cooperaction_etShopName, R.id.cooperaction_etMobile, R.id.cooperaction_etContactTel,
                R.id.cooperaction_etAddress, R.id.cooperaction_etVertical};
        String[] values = {"东莞小羊数码", "13800000001", "0769-88880000", "常平大道8号", "无"};
        for (int k = 0; k < fields.length; k++) {
            ((EditText) c.findViewById(fields[k])).setText(values[k]);
        }
        c.findViewById(R.id.cooperaction_tvType).performClick();
        ViewGroup cats = c.findViewById(R.id.cooperaction_rgcatlist);
        waitFor(() -> cats.getChildCount() > 0);
        // Categories load only after the type field is tapped, as RadioButtons in a group.
        assertTrue(texts(cats).contains("数码电器"));
        // the first category starts checked; picking the second leaves one checked
        cats.getChildAt(1).performClick();
        assertTrue(((RadioButton) cats.getChildAt(1)).isChecked() && !((RadioButton) cats.getChildAt(0)).isChecked());
        // pickPictures supplies one picture each for the ID field and the shop logo.
        pickPictures(c, R.id.cooperaction_imgID, 1);
        pickPictures(c, R.id.cooperaction_imgShopLogo, 1);
        c.findViewById(R.id.cooperaction_llSubmit).performClick();
        waitFor(c::isFinishing);
        assertEquals("资料提交成功", ShadowToast.getTextOfLatestToast());
        EnterReviewActivity r = next(c, EnterReviewActivity.class);
        assertEquals("0", r.getIntent().getStringExtra("state"));
        Map<String, Object> m = merchant();
        assertEquals("0", m.get("audit"));
        // Picking the second category stores cat_id 2, a successful submit sets audit to 0 and
        // files the licence image under data/merchants/, and the review screen opens with state 0.
        assertEquals("2", m.get("cat_id"));
        assertEquals("东莞小羊数码", m.get("companyName"));
        assertTrue(m.get("license_fileImg").toString().startsWith("data/merchants/"));
    }

    @Test
    public void applicationWithoutCategoryIsRefused() {
        login("13800000001");
        CooperationActivity c = Robolectric.buildActivity(CooperationActivity.class).setup().get();
        for (int id : new int[]{R.id.cooperaction_etShopName, R.id.cooperaction_etMobile, R.id.cooperaction_etContactTel,
                R.id.cooperaction_etAddress, R.id.cooperaction_etVertical}) {
            ((EditText) c.findViewById(id)).setText("x");
        }
        c.findViewById(R.id.cooperaction_llSubmit).performClick();
        // Every text field is filled but no category is chosen, and the refusal toast is there
        // right after the click.
        assertEquals("请选择业务!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedShowsTheReasonAndRevises() {
        login("13800000001");
        // audit 2 with a message shows the rejected panel, which gives the message after 原因： and
        // offers a link back to the form.
        merchant("agree", "1", "audit", "2", "deposit", "0", "message", "营业执照不清晰", "contactPhone", "13800000001");
        EnterReviewActivity r = review();
        assertTrue(texts(r.getWindow().getDecorView()).contains("原因：营业执照不清晰"));
        r.findViewById(R.id.enterReview_tvRevise).performClick();
        next(r, CooperationActivity.class);
    }

    @Test
    public void approvedPaysTheDepositWhichStaysUnpaid() {
        login("13800000001");
        merchant("agree", "1", "audit", "1", "deposit", "0", "message", "", "contactPhone", "13800000001");
        EnterReviewActivity r = review();
        r.findViewById(R.id.enterReview_tvToPay).performClick();
        PayBusinessActivity pay = next(r, PayBusinessActivity.class);
        // The deposit shows as ¥1000.00; Alipay cannot complete here, so the toast names the
        // order_sn now on the merchant row, and deposit stays 0.
        assertTrue(texts(pay.getWindow().getDecorView()).contains("¥1000.00"));
        pay.findViewById(R.id.businessPay_llAli).performClick();
        pay.findViewById(R.id.pay_btnPay).performClick();
        String sn = merchant().get("order_sn").toString();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("订单 " + sn + " 仍为待支付"));
        assertEquals("0", merchant().get("deposit"));
    }

    @Test
    public void paidDepositShowsTheAccount() {
        login("13800000001");
        merchant("agree", "1", "audit", "1", "deposit", "1", "message", "", "contactPhone", "13800000001");
        // With deposit 1 the panel shows the account, which is the row's contactPhone.
        assertTrue(texts(review().getWindow().getDecorView()).contains("账号：13800000001"));
    }

    @Test
    public void downloadTheSellerApp() {
        login("13800000001");
        merchant("agree", "1", "audit", "0", "deposit", "0", "message", "", "contactPhone", "13800000001");
        EnterReviewActivity r = review();
        // External storage is reported as mounted before the tap, so the download can be queued.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        r.findViewById(R.id.enterReview_btDownloadSeller).performClick();
        assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The queued request is looked up by the id DownloadAppUtils keeps, and its URI must be
        // the seller app's APK on the download host.
        assertEquals("https://www.app-download.example/data/apk/business.apk",
                shadowOf(shadowOf(dm).getRequest(DownloadAppUtils.downloadUpdateApkId)).getUri().toString());
    }
}
