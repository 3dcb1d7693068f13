package stubserver;

import java.util.Map;

import static stubserver.Api.map;

/**
 * Stand-in for the billing services (Alipay, WeChat Pay): outside this server, so every payment
 * through them stays unpaid. Balance payments are the orders' own business.
 */
final class Pay {
    private Pay() {
    }

    static void register() {
        Api.on("appalipay", r -> {
            r.user();
            throw Reply.fail(unpaid(r.p("order_sn")));
        });
        Api.raw("/weixinpay/pay/app.php", r -> map("return_code", "FAIL", "return_msg", unpaid(r.query.getOrDefault("ordersn", ""))));
    }

    static String unpaid(String sn) {
        Map<String, Object> o = Store.find("orders", "order_sn", sn);
        if (o == null) {
            o = Store.find("union_orders", "order_sn", sn);
        }
        if (o == null) {
            o = Store.find("merchants", "order_sn", sn);
        }
        return o == null ? "订单不存在" : "支付服务未接入，订单 " + sn + " 仍为待支付";
    }
}
