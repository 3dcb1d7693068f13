/*
 * Bargain state is derived, not stored: the amount left is the price minus every cut in
 * bargain_helps, and running, cut to 0 or expired is worked out from that and end_time on each
 * call. For a 50.00 price, 5000 cents remain at first; a cut of 10-40% leaves between 3000 and
 * 4500, and once 100 cents or less remain the next cut takes all of it and fills order_sn.
 */
package stubserver;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.money;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/**
 * Bargains (砍价免费拿): a user starts one on a bargain goods with a spec and an address, then the
 * user (twice at most) and friends (once each, 3 bargains a day) cut a random share of what remains
 * until it reaches 0 within 24 hours; a bargain cut to 0 becomes an order that is shipped,
 * received and reviewed. Cuts are in cents.
 */
final class Bargain {
    static final long HOURS = 24, FINISH = 100;
    static final int OWN_CUTS = 2, HELPS_PER_DAY = 3, HELPERS_PAGE = 15;

    private Bargain() {
    }

    static void register() {
        Api.on("getAllBargainGoods", Bargain::goodsList);
        Api.on("bargGoodsDetail", Bargain::goodsDetail);
        Api.on("bargainLaunch", Bargain::launch);
        Api.on("bargainLaunchSucceed", Bargain::detail);
        Api.on("getHelperByPage", r -> helpers(bargain(r.p("bargainID")), r.page()));
        Api.on("help_bargain", Bargain::help);
        Api.on("usrbargGoodsList", Bargain::mine);
        Api.on("bargOrderDetail", Bargain::orderDetail);
        Api.on("afterSaleService", Bargain::confirmReceipt);
        Api.on("bargComment", Bargain::comment);
    }

    /** The logged-in user; without one the screen's own re-login code. */
    static Map<String, Object> user(Req r, String code) throws Reply {
        try {
            Map<String, Object> u = r.userOrNull();
            if (u != null) {
                return u;
            }
        } catch (Reply e) {
            // an expired token is answered like a missing one
        }
        throw Reply.fail(code);
    }

    static long cents(Object v) {
        return Math.round(num(v) * 100);
    }

    static String yuan(long cents) {
        return money(cents / 100.0);
    }

    static Map<String, Object> bargain(String id) throws Reply {
        Map<String, Object> b = Store.find("bargains", "bargain_id", id);
        if (b == null) {
            throw Reply.fail("砍价不存在");
        }
        return b;
    }

    static Map<String, Object> goodsOf(Map<String, Object> b) {
        return Store.find("goods", "goods_id", b.get("goods_id").toString());
    }

    static List<Map<String, Object>> cuts(Map<String, Object> b) {
        return Store.where("bargain_helps", "bargain_id", b.get("bargain_id").toString());
    }

    static long balance(Map<String, Object> b) {
        long left = cents(b.get("bargain_price"));
        for (Map<String, Object> c : cuts(b)) {
            left -= cents(c.get("money"));
        }
        return left;
    }

    /** "0" running, "1" cut to 0, "2" expired. */
    static String state(Map<String, Object> b) {
        return balance(b) <= 0 ? "1" : Store.now() >= num(b.get("end_time")) ? "2" : "0";
    }

    /** The bargain goods on sale, in their order. */
    static List<Map<String, Object>> onSale() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> bg : Store.table("bargain_goods")) {
            Map<String, Object> g = Store.find("goods", "goods_id", bg.get("goods_id").toString());
            if (g != null && Home.onSale(g)) {
                l.add(bg);
            }
        }
        return l;
    }

    static Map<String, Object> bargainGoods(String goodsId) throws Reply {
        for (Map<String, Object> bg : onSale()) {
            if (bg.get("goods_id").equals(goodsId)) {
                return bg;
            }
        }
        throw Reply.fail("该商品不参与砍价");
    }

    static String successTimes(String goodsId) {
        int n = 0;
        for (Map<String, Object> b : Store.where("bargains", "goods_id", goodsId)) {
            n += state(b).equals("1") ? 1 : 0;
        }
        return Api.str(n);
    }

    /** The goods' specs as the spec dialog reads them: [{pname, child: [{cname, attr_img}]}]. */
    static List<Map<String, Object>> attr(Map<String, Object> g) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> a : Home.list(g, "attrs")) {
            List<Map<String, Object>> child = new ArrayList<>();
            for (Map<String, Object> v : Home.list(a, "values")) {
                child.add(map("cname", v.get("label"), "attr_img", v.get("img")));
            }
            l.add(map("pname", a.get("name"), "child", child));
        }
        return l;
    }

    static List<Map<String, Object>> running(String uid) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> b : Store.where("bargains", "user_id", uid)) {
            if (state(b).equals("0")) {
                l.add(b);
            }
        }
        return l;
    }

    static Object goodsList(Req r) throws Reply {
        String uid = user(r, "Param error!").get("user_id").toString();
        List<Map<String, Object>> exist = new ArrayList<>(), goods = new ArrayList<>();
        for (Map<String, Object> b : running(uid)) {
            exist.add(pick(b, "bargain_id", "goods_id"));
        }
        for (Map<String, Object> bg : Api.page(onSale(), r.page(), 20)) {
            Map<String, Object> g = Store.find("goods", "goods_id", bg.get("goods_id").toString());
            goods.add(map("goods_id", g.get("goods_id"), "goods_name", g.get("goods_name"), "goods_img", g.get("goods_img"),
                    "bargain_price", bg.get("bargain_price"), "bargain_success_times", successTimes(bg.get("goods_id").toString()),
                    "attr", attr(g)));
        }
        return map("bargain_exist", exist, "goods", goods);
    }

    static Object goodsDetail(Req r) throws Reply {
        Map<String, Object> u = r.userOrNull();
        Map<String, Object> bg = bargainGoods(r.p("goodsID"));
        Map<String, Object> g = Store.find("goods", "goods_id", r.p("goodsID"));
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Map<String, Object> c : Store.where("comments", "goods_id", r.p("goodsID"))) {
            Map<String, Object> by = Store.find("users", "user_id", c.get("user_id").toString());
            Map<String, Object> m = pick(c, "add_time", "content");
            m.put("alias", by == null ? "" : by.get("alias"));
            m.put("user_picture", by == null ? "" : by.get("user_picture"));
            m.put("comment_imgs", c.get("img") == null ? "" : c.get("img"));
            comments.add(0, m);
        }
        Map<String, Object> m = map("goods_name", g.get("goods_name"), "bargain_price", bg.get("bargain_price"),
                "bargain_success_times", successTimes(r.p("goodsID")), "attr", attr(g),
                "goods_urls", String.join(",", Store.list(g, "gallery").toArray(new String[0])), "goodsComments", comments);
        for (Map<String, Object> b : u == null ? new ArrayList<Map<String, Object>>() : running(u.get("user_id").toString())) {
            if (b.get("goods_id").equals(r.p("goodsID"))) {
                m.put("isExistBargain", pick(b, "bargain_id", "end_time"));
            }
        }
        return m;
    }

    /** Starts a bargain and makes the user's first cut. */
    static Object launch(Req r) throws Reply {
        Map<String, Object> u = r.user();
        String uid = u.get("user_id").toString();
        Map<String, Object> bg = bargainGoods(r.p("goodsID"));
        Map<String, Object> g = Store.find("goods", "goods_id", r.p("goodsID"));
        if (!Home.list(g, "attrs").isEmpty() && !r.has("goodsAttr")) {
            throw Reply.fail("请选择商品属性");
        }
        Map<String, Object> a = Store.find("addresses", "address_id", r.p("shippingAddr"));
        if (a == null || !uid.equals(a.get("user_id"))) {
            throw Reply.fail("请选择收货地址");
        }
        for (Map<String, Object> b : running(uid)) {
            if (b.get("goods_id").equals(r.p("goodsID"))) {
                throw Reply.fail("该商品的砍价正在进行中");
            }
        }
        long now = Store.now();
        Map<String, Object> b = Store.insert("bargains", "bargain_id", map("user_id", uid, "goods_id", r.p("goodsID"),
                "goods_attr", r.p("goodsAttr"), "bargain_price", bg.get("bargain_price"), "add_time", Api.str(now),
                "end_time", Api.str(now + HOURS * 3600), "consignee", a.get("consignee"), "mobile", a.get("mobile"),
                "address", "" + a.get("province") + a.get("city") + a.get("district") + a.get("address"),
                "order_sn", "", "shipping_status", ""));
        cut(b, uid);
        return map("bargainID", b.get("bargain_id"));
    }

    /** One cut by a user: a random 10-40% of what remains, all of it once 1 yuan or less remains. */
    static long cut(Map<String, Object> b, String uid) {
        long left = balance(b);
        long c = left <= FINISH ? left : Math.max(1, (long) (left * (0.1 + 0.3 * Store.random.nextDouble())));
        Store.insert("bargain_helps", "help_id", map("bargain_id", b.get("bargain_id"), "user_id", uid,
                "money", yuan(c), "add_time", Api.str(Store.now())));
        if (c == left) {
            b.put("order_sn", "B" + Store.now() + b.get("bargain_id"));
            b.put("order_time", Api.str(Store.now()));
            b.put("shipping_status", "0");
        }
        return c;
    }

    static int cutsBy(Map<String, Object> b, String uid) {
        int n = 0;
        for (Map<String, Object> c : cuts(b)) {
            n += uid.equals(c.get("user_id")) ? 1 : 0;
        }
        return n;
    }

    /** The bargain's own cut after sharing, or a friend's cut. */
    static Object help(Req r) throws Reply {
        String uid = r.uid();
        Map<String, Object> b = bargain(r.p("bargainID"));
        if (!state(b).equals("0")) {
            throw Reply.fail("砍价已结束");
        }
        int mine = cutsBy(b, uid);
        if (uid.equals(b.get("user_id")) ? mine >= OWN_CUTS : mine > 0) {
            throw Reply.fail("您已经砍过了");
        }
        if (!uid.equals(b.get("user_id"))) {
            int today = 0;
            for (Map<String, Object> c : Store.where("bargain_helps", "user_id", uid)) {
                Map<String, Object> of = Store.find("bargains", "bargain_id", c.get("bargain_id").toString());
                today += num(c.get("add_time")) >= Store.today() && of != null && !uid.equals(of.get("user_id")) ? 1 : 0;
            }
            if (today >= HELPS_PER_DAY) {
                throw Reply.fail("您今天已帮" + HELPS_PER_DAY + "位好友砍价，明天再来吧");
            }
        }
        long c = cut(b, uid);
        return map("mycount", Api.str(mine + 1), "myBargainMoney", yuan(c),
                "hadBarg", yuan(cents(b.get("bargain_price")) - balance(b)));
    }

    /** Friends' cuts, newest first, 15 a page. */
    static List<Map<String, Object>> helpers(Map<String, Object> b, int page) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : cuts(b)) {
            if (!c.get("user_id").equals(b.get("user_id"))) {
                Map<String, Object> by = Store.find("users", "user_id", c.get("user_id").toString());
                l.add(0, map("user_picture", by.get("user_picture"), "user_name", by.get("alias"),
                        "bargain_money", c.get("money"), "bargain_moment", c.get("add_time")));
            }
        }
        return Api.page(l, page, HELPERS_PAGE);
    }

    static List<Map<String, Object>> guess() {
        return Api.page(Home.hot(), 1, 6);
    }

    static Object detail(Req r) throws Reply {
        String uid = r.uid();
        Map<String, Object> b = bargain(r.p("bargainID"));
        Map<String, Object> g = goodsOf(b);
        long left = balance(b), price = cents(b.get("bargain_price"));
        int people = 0;
        for (Map<String, Object> c : cuts(b)) {
            people += c.get("user_id").equals(b.get("user_id")) ? 0 : 1;
        }
        return map("goodsInfo", map("goods_name", g.get("goods_name"), "bargain_price", b.get("bargain_price"),
                        "goods_img", g.get("goods_img"), "bargain_success_times", successTimes(g.get("goods_id").toString())),
                "bargainInfo", map("is_success", state(b), "balance", yuan(left), "hadBargainMoney", yuan(price - left),
                        "end_time", b.get("end_time"), "bargainPeople", Api.str(people)),
                "mineBargainInfo", map("mycount", Api.str(cutsBy(b, uid))),
                "bargainHelperInfo", helpers(b, 1), "ULikeOrFreeGet", map("guessULike", guess()));
    }

    static Object mine(Req r) throws Reply {
        String uid = user(r, "40001").get("user_id").toString();
        List<Map<String, Object>> l = new ArrayList<>();
        List<Map<String, Object>> own = Store.where("bargains", "user_id", uid);
        own.sort(Comparator.comparingDouble(b -> -num(b.get("add_time"))));
        for (Map<String, Object> b : own) {
            Map<String, Object> g = goodsOf(b);
            long left = balance(b);
            l.add(map("bargain_id", b.get("bargain_id"), "goods_name", g.get("goods_name"), "goods_img", g.get("goods_img"),
                    "barg_condition", map("is_success", state(b), "hadBargainMoney", yuan(cents(b.get("bargain_price")) - left),
                            "balance", yuan(left), "end_time", b.get("end_time"))));
        }
        return map("guessULike", guess(), "mineBargList", l);
    }

    /** The order of a bargain of this user that was cut to 0. */
    static Map<String, Object> order(Req r) throws Reply {
        String uid = r.uid();
        if (!r.has("bargainID")) {
            throw Reply.fail("40001");
        }
        Map<String, Object> b = Store.find("bargains", "bargain_id", r.p("bargainID"));
        if (b == null || !uid.equals(b.get("user_id")) || "".equals(b.get("order_sn"))) {
            throw Reply.fail("40010");
        }
        return b;
    }

    static Object orderDetail(Req r) throws Reply {
        Map<String, Object> b = order(r);
        Map<String, Object> g = goodsOf(b);
        Map<String, Object> m = pick(b, "address", "consignee", "mobile", "shipping_status", "bargain_price", "order_sn");
        m.put("goods_name", g.get("goods_name"));
        m.put("goods_atrr", b.get("goods_attr"));
        m.put("goods_thumb", g.get("goods_thumb"));
        m.put("add_time", b.get("order_time"));
        return m;
    }

    static Object confirmReceipt(Req r) throws Reply {
        Map<String, Object> b = order(r);
        if (!r.p("serviceTp").equals("1")) {
            throw Reply.fail("40001");
        }
        if (!"1".equals(b.get("shipping_status"))) {
            throw Reply.fail("订单尚未发货或已确认收货");
        }
        b.put("shipping_status", "2");
        return "已确认收货";
    }

    /** The review of a received bargain order; its text and id come URL-encoded, its pictures as Base64. */
    static Object comment(Req r) throws Reply {
        String uid = r.uid();
        Map<String, Object> b = Store.find("bargains", "bargain_id", URLDecoder.decode(r.p("bargainID"), StandardCharsets.UTF_8));
        if (b == null || !uid.equals(b.get("user_id")) || !"2".equals(b.get("shipping_status"))) {
            throw Reply.fail("该订单不能晒单");
        }
        String text = URLDecoder.decode(r.p("commentCont"), StandardCharsets.UTF_8);
        int mark = (int) num(r.p("commentMark"));
        if (text.isEmpty() || mark < 1 || mark > 5) {
            throw Reply.fail("评价内容不能留空");
        }
        String pics = r.form.getOrDefault("commentPics", "");
        List<String> imgs = new ArrayList<>();
        try {
            for (Object p : pics.isEmpty() ? new ArrayList<>() : new Gson().fromJson(pics, List.class)) {
                String path = "data/images/comment/b" + b.get("bargain_id") + "_" + imgs.size() + ".jpg";
                Store.files.put(path, Base64.getMimeDecoder().decode(p.toString()));
                imgs.add(path);
            }
        } catch (RuntimeException e) {
            throw Reply.fail("图片格式错误");
        }
        Store.insert("comments", "comment_id", map("user_id", uid, "goods_id", b.get("goods_id"), "order_id", "",
                "bargain_id", b.get("bargain_id"), "comment_rank", Api.str(mark), "content", text,
                "img", String.join(",", imgs), "seller_reply", "", "add_time", Api.str(Store.now())));
        b.put("shipping_status", "7");
        return "晒单成功";
    }
}
