package com.valtavex.user.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valtavex.user.AppTest;
import com.valtavex.user.R;
import com.valtavex.user.payment.model.OrderGoodsModel;
import com.valtavex.user.payment.model.OrderGoodsShopModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.Checkouts;

/** Paying the seed's unpaid goods order 303 of 13800000001 from its order detail. */
public class PayActivityTest extends AppTest {

    @Test
    public void alipayAnswersUnpaid() {
        login("13800000001");
        OrderGoodsModel line = new OrderGoodsModel();
        line.setGoodsName("蓝牙降噪耳机");
        line.setGoodsAmount("199.00");
        line.setGoodsAttr("颜色:黑色");
        line.setGoodsImg("images/goods/1.jpg");
        line.setGoodsNum("1");
        OrderGoodsShopModel order = new OrderGoodsShopModel();
        order.setOrderGoodsModel(List.of(line));
        order.setShopName("优享自营旗舰店");
        order.setShopLogo("images/shop/1.png");
        order.setOrder_id("303");
        order.setOrder_sn("2025020210000303");
        order.setTotal_fee("199.00");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("data", order).putExtra("orderType", "good").putExtra("goods_type2", "1");
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        assertTrue(texts(pay.getWindow().getDecorView()).contains("确认支付 ¥199.0"));
        pay.findViewById(R.id.pay_chkAliPay).performClick();
        pay.findViewById(R.id.pay_btnPay).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("2025020210000303 仍为待支付"));
        assertEquals("unpaid", Checkouts.row("orders", "order_id", "303").get("status"));
    }
}
