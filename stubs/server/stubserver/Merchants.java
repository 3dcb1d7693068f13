package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.money;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/**
 * Joining as a merchant (protocol, application, its review and the deposit order) and the old
 * crowdfunding screens (projects and their orders, goods_type "2" in the orders table). The review
 * of an application is the platform's work, outside the app: a row of "merchants" keeps its result
 * (audit 0 waiting, 1 approved, 2 rejected with message; deposit 0 unpaid, 1 paid, 2 waived).
 */
final class Merchants {
    private Merchants() {
    }

    static void register() {
        Api.on("businessagree", Merchants::status);
        Api.on("merchants", Merchants::agree);
        Api.on("business", Merchants::apply);
        Api.on("proordergoodsdetail", Merchants::project);
        Api.on("addtoproject", Merchants::projectOrder);
        Api.on("addpjdone", Merchants::projectOrderDone);
        Api.web("article/index/sellerarticle", Api.pages.get("article/index/articledetail"));
    }

    static Map<String, Object> row(Map<String, Object> u) {
        Map<String, Object> m = Store.find("merchants", "user_id", u.get("user_id").toString());
        if (m == null) {
            m = map("user_id", u.get("user_id"), "agree", "0");
            Store.table("merchants").add(m);
        }
        return m;
    }

    /** A new order number: the time and the id's last digits. */
    static String sn(long id) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%02d", id % 100);
    }

    /** businessagree: where joining stands: the protocol to agree to, the form to fill in, or the application's review. */
    static Object status(Req r) throws Reply {
        Map<String, Object> m = Store.find("merchants", "user_id", r.uid());
        if (m == null || !m.containsKey("audit")) {
            return m != null && "1".equals(m.get("agree")) ? map("agree", "1")
                    : map("agree", "0", "url", "mobile/index.php?r=article/index/sellerarticle&article_id=" + Store.obj("merchant").get("protocol_article"));
        }
        Map<String, Object> reply = map("agreement", "1", "merchants_audit", m.get("audit"), "deposit", m.get("deposit"),
                "contactPhone", m.get("contactPhone"));
        if ("1".equals(m.get("audit"))) {
            if (!m.containsKey("order_sn")) {
                m.put("order_sn", sn(Store.table("merchants").indexOf(m) + 1));
            }
            reply.put("order", map("order_sn", m.get("order_sn"), "goods_price", Store.obj("merchant").get("deposit")));
        } else if ("2".equals(m.get("audit"))) {
            reply.put("merchants_message", m.get("message"));
        }
        return reply;
    }

    /** merchants: agrees to the settlement protocol. */
    static Object agree(Req r) throws Reply {
        Map<String, Object> m = row(r.user());
        if ("1".equals(r.p("agreement"))) {
            m.put("agree", "1");
        }
        return map("agree", m.get("agree"));
    }

    /** business: the application, with its licence and shop-sign pictures; a rejected one may be sent again. */
    static Object apply(Req r) throws Reply {
        Map<String, Object> m = row(r.user());
        if (!"1".equals(m.get("agree"))) {
            throw Reply.fail("请先同意入驻协议");
        }
        if ("0".equals(m.get("audit")) || "1".equals(m.get("audit"))) {
            throw Reply.fail("资料已提交，请勿重复申请");
        }
        for (String k : new String[]{"companyName", "contactPhone", "company_contactTel", "company_located", "shop_vertical"}) {
            if (!r.has(k)) {
                throw Reply.fail("资料不完整");
            }
        }
        Map<String, Object> cat = Store.find("categories", "cat_id", r.p("cat_id"));
        String goodsType = "1".equals(r.p("seller_type")) ? "4" : "0".equals(r.p("seller_type")) ? "1" : "";
        if (cat == null || !"0".equals(cat.get("parent_id")) || !goodsType.equals(cat.get("goods_type"))) {
            throw Reply.fail("请选择业务");
        }
        for (String k : new String[]{"license_fileImg", "tax_fileImg"}) {
            byte[] img;
            try {
                img = Base64.getMimeDecoder().decode(r.p(k));
            } catch (IllegalArgumentException e) {
                img = new byte[0];
            }
            if (img.length == 0) {
                throw Reply.fail("license_fileImg".equals(k) ? "请上传营业执照!" : "请上传店招!");
            }
            String path = "data/merchants/" + m.get("user_id") + "_" + k + ".jpg";
            Store.files.put(path, img);
            m.put(k, path);
        }
        for (String k : new String[]{"companyName", "contactPhone", "company_contactTel", "company_located", "shop_vertical", "seller_type", "cat_id"}) {
            m.put(k, r.p(k));
        }
        m.put("audit", "0");
        m.put("deposit", "0");
        m.put("message", "");
        m.put("add_time", Api.str(Store.now()));
        return "资料提交成功";
    }

    // ---- crowdfunding

    static Map<String, Object> projectOf(String id) throws Reply {
        Map<String, Object> p = Store.find("projects", "id", id);
        if (p == null) {
            throw Reply.fail("项目不存在");
        }
        return p;
    }

    /** proordergoodsdetail: a project with what its paid orders have raised. */
    static Object project(Req r) throws Reply {
        Map<String, Object> p = projectOf(r.p("id"));
        double raised = 0;
        int backers = 0;
        for (Map<String, Object> o : Store.where("orders", "project_id", p.get("id").toString())) {
            if (Orders.paid(o)) {
                raised += num(o.get("goods_amount"));
                backers++;
            }
        }
        long left = Math.max(0, ((long) num(p.get("end_time")) - Store.now() + 86399) / 86400);
        Map<String, Object> m = pick(p, "id", "title", "project_img", "pro_describe", "money", "price", "details");
        m.put("join_money", money(raised));
        m.put("join_num", Api.str(backers));
        m.put("percentage", Api.str(Math.round(raised * 100 / num(p.get("money")))));
        m.put("day", Api.str(left));
        m.put("proordergoodsstatus", raised >= num(p.get("money")) ? "众筹成功" : left > 0 ? "众筹中" : "众筹失败");
        return m;
    }

    static Map<String, Object> defaultAddress(String uid) throws Reply {
        Map<String, Object> a = null;
        for (Map<String, Object> x : Store.where("addresses", "user_id", uid)) {
            if (a == null || "1".equals(x.get("is_default"))) {
                a = x;
            }
        }
        if (a == null) {
            throw Reply.noaddress("请先添加收货地址");
        }
        return a;
    }

    /** addtoproject: the confirmation of backing a project: address, shop, reward, amounts, invoice contents. */
    static Object projectOrder(Req r) throws Reply {
        Map<String, Object> p = projectOf(r.p("id"));
        Map<String, Object> a = defaultAddress(r.uid());
        int n = (int) num(r.p("number"));
        if (n < 1) {
            throw Reply.fail("数量有误");
        }
        Map<String, Object> s = Store.find("shops", "shop_id", p.get("shop_id").toString());
                return map("number", Api.str(n),
                "consignee", map("consignee", a.get("consignee"), "region", a.get("province") + " " + a.get("city") + " " + a.get("district") + " ",
                        "address", a.get("address"), "mobile", a.get("mobile")),
                "shop_name", s.get("shop_name"), "shop_logo", s.get("logo"), "ru_id", s.get("shop_id"),
                "projectgc", map("title", p.get("title"), "img", p.get("project_img"), "pgid", p.get("id"), "price", p.get("price")),
                "price", money(num(p.get("price")) * n), "allprice", money(num(p.get("price")) * n), "shipping_fee", "0.00",
                "inv_content_list", Store.list(p, "inv_content_list"));
    }

    /** addpjdone: the unpaid order of backing a project, priced here; answered as the pay screen reads an order. */
    static Object projectOrderDone(Req r) throws Reply {
        String uid = r.uid();
        Map<String, Object> p = projectOf(r.p("project_id"));
        if (!p.get("id").equals(r.p("id"))) {
            throw Reply.fail("回报不存在");
        }
        Map<String, Object> a = defaultAddress(uid);
        int n = (int) num(r.p("number"));
        if (n < 1) {
            throw Reply.fail("数量有误");
        }
        String total = money(num(p.get("price")) * n);
        Map<String, Object> o = map("order_sn", "", "user_id", uid, "goods_type", "2", "status", "unpaid", "shop_id", p.get("shop_id"),
                "address_id", a.get("address_id"), "project_id", p.get("id"), "add_time", Api.str(Store.now()), "pay_time", "0",
                "goods_amount", total, "shipping_fee", "0.00", "money_paid", "0.00", "surplus", "0.00", "order_amount", total,
                "need_inv", r.p("need_inv"), "inv_payee", r.p("inv_payee"), "inv_content", r.p("inv_content"), "inv_number", r.p("inv_number"),
                "goods", new ArrayList<>(List.of(map("goods_id", p.get("id"), "goods_name", p.get("title"), "goods_attr", "",
                        "spec", new ArrayList<>(), "goods_price", p.get("price"), "goods_number", Api.str(n)))));
        Store.insert("orders", "order_id", o);
        o.put("order_sn", sn((long) num(o.get("order_id"))));
        Map<String, Object> s = Store.find("shops", "shop_id", p.get("shop_id").toString());
        return map("order", map("order_id", o.get("order_id"), "order_sn", o.get("order_sn"), "goods_name", p.get("title"),
                "goods_price", p.get("price"), "goods_amount", total, "total_fee", total, "goods_thumb", p.get("project_img"),
                "shop_name", s.get("shop_name"), "shop_logo", s.get("logo")));
    }
}
