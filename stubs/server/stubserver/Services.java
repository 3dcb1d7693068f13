package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/**
 * Local services: a main category's page, a sub-category's services, a service shop's page with its
 * comments and services, customer-service questions, and paying a shop face to face.
 */
final class Services {
    private Services() {
    }

    static void register() {
        Api.on("Shop", "serviceMainCatDetail", Services::mainCat);
        Api.on("Shop", "getServiceMainCatShopList", r -> shops(r, r.page()));
        Api.on("carservicesubclass", Services::subCat);
        Api.on("shareshopindex", Services::shopIndex);
        Api.on("sellercomment", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : Api.page(comments(Shop.shop(r, "id")), r.page(), 10)) {
                Map<String, Object> u = Store.find("users", "user_id", c.get("user_id").toString());
                Map<String, Object> m = map("alias", u.get("alias"), "user_name", u.get("mobile_phone"),
                        "user_picture", u.get("user_picture"), "content", c.get("content"),
                        "comment_rank", c.get("comment_rank"), "add_time", Shop.date(c.get("add_time")));
                if (!"".equals(c.get("img"))) {
                    m.put("comment_img", c.get("img"));
                }
                if (!"".equals(c.get("seller_reply"))) {
                    m.put("sellercomment", c.get("seller_reply"));
                }
                l.add(m);
            }
            return map("commentlist", l);
        });
        Api.on("allgoods", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> g : Api.page(Shop.goodsOf(Shop.shop(r, "ru_id")), r.page(), 10)) {
                Map<String, Object> m = pick(g, "goods_id", "goods_name", "goods_thumb", "goods_brief", "group_status",
                        "group_buying", "shop_price", "commission");
                m.put("number", g.get("sales"));
                l.add(m);
            }
            return map("goods", l);
        });
        Api.on("feedbacklist", Services::questions);
        Api.on("addfeedback", r -> {
            String uid = r.uid();
            if (r.p("content").trim().isEmpty()) {
                throw Reply.fail("请输入您的问题!");
            }
            Store.insert("feedback", "id", map("user_id", uid, "question", r.p("content"), "add_time", Api.str(Store.now()),
                    "answer", "", "reply_time", "", "reply_name", ""));
            return "提问成功，客服会尽快回复您";
        });
        Api.on("OrderManage", "faceToFacePay", Services::facePay);
        Api.on("OrderManage", "getUsrFacePayOrderList", r -> {
            List<Map<String, Object>> mine = Store.where("face_orders", "user_id", r.uid());
            mine.sort(Comparator.comparingDouble(o -> -num(o.get("order_id"))));
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> o : Api.page(mine, r.page(), 20)) {
                Map<String, Object> s = Store.find("shops", "shop_id", o.get("shop_id").toString());
                Map<String, Object> m = pick(o, "order_sn", "pay_status", "money_paid", "add_time");
                m.put("shop_name", s.get("shop_name"));
                m.put("shop_logo", s.get("logo"));
                l.add(m);
            }
            return l;
        });
    }

    /** Services on sale in a category or its sub-categories, best selling first. */
    static List<Map<String, Object>> servicesIn(String catId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : Store.where("goods", "goodstype", "4")) {
            Map<String, Object> c = Store.find("categories", "cat_id", g.get("cat_id").toString());
            if (Home.onSale(g) && (catId.equals(g.get("cat_id")) || c != null && catId.equals(c.get("parent_id")))) {
                l.add(g);
            }
        }
        l.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
        return l;
    }

    /** An ad slot: the service, or "" when there is none. */
    static Object ad(List<Map<String, Object>> l) {
        return l.isEmpty() ? "" : pick(l.get(0), "goods_id", "goods_name", "goods_thumb", "group_buying");
    }

    /** A main category of services: slides, sub-categories, its best selling, cheapest and newest group buys, nearest shops. */
    static Object mainCat(Req r) throws Reply {
        Map<String, Object> cat = Store.find("categories", "cat_id", r.p("catMainID"));
        if (cat == null || !"4".equals(cat.get("goods_type"))) {
            throw Reply.fail("分类不存在");
        }
        List<Map<String, Object>> services = servicesIn(r.p("catMainID")), slider = new ArrayList<>(), nav = new ArrayList<>();
        for (Map<String, Object> g : Api.page(services, 1, 3)) {
            slider.add(map("img", g.get("goods_img"), "goods_id", g.get("goods_id")));
        }
        for (Map<String, Object> c : Home.children(r.p("catMainID"), null)) {
            nav.add(map("cat_id", c.get("cat_id"), "name", c.get("cat_name"), "img", c.get("cat_icon")));
        }
        List<Map<String, Object>> grouping = new ArrayList<>();
        for (Map<String, Object> g : services) {
            if ("1".equals(g.get("group_status"))) {
                grouping.add(g);
            }
        }
        List<Map<String, Object>> cheapest = new ArrayList<>(grouping), newest = new ArrayList<>(grouping);
        cheapest.sort(Comparator.comparingDouble(g -> num(g.get("group_buying"))));
        newest.sort(Comparator.comparingDouble(g -> -num(g.get("add_time"))));
        return map("slider", slider, "nav", nav, "ad", map("adbk", ad(grouping), "adtj", ad(cheapest), "adjx", ad(newest)),
                "shopList", shops(r, 1));
    }

    /** The service shops of a main category, nearest first, 10 a page. */
    static List<Map<String, Object>> shops(Req r, int page) {
        double lat = num(r.p("lat")), lng = num(r.p("lng"));
        List<Map<String, Object>> shops = new ArrayList<>();
        for (Map<String, Object> s : Store.where("shops", "seller_type", "1")) {
            if (r.p("catMainID").equals(s.get("main_cat"))) {
                shops.add(s);
            }
        }
        Shop.byDistance(shops, lat, lng);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> s : Api.page(shops, page, 10)) {
            l.add(Shop.shopItem(s, lat, lng));
        }
        return l;
    }

    /** The services of a sub-category, nearest shop first, 10 a page. */
    static Object subCat(Req r) {
        double lat = num(r.p("latitude")), lng = num(r.p("longitude"));
        List<Map<String, Object>> services = servicesIn(r.p("cat_id"));
        services.sort(Comparator.comparingDouble(g -> {
            Map<String, Object> s = Store.find("shops", "shop_id", g.get("shop_id").toString());
            return Shop.distance(lat, lng, num(s.get("lat")), num(s.get("lng")));
        }));
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : Api.page(services, r.page(), 10)) {
            Map<String, Object> s = Store.find("shops", "shop_id", g.get("shop_id").toString());
            Map<String, Object> m = pick(g, "goods_id", "goods_name", "commission", "market_price", "group_buying");
            m.put("shopname", s.get("shop_name"));
            m.put("shopimg", s.get("logo"));
            m.put("ypsl", g.get("sales"));
            m.put("region_name", s.get("region_name"));
            m.put("distance", Shop.metres(Shop.distance(lat, lng, num(s.get("lat")), num(s.get("lng")))));
            if (!"1".equals(g.get("group_status"))) {
                m.remove("group_buying");
            }
            l.add(m);
        }
        return l;
    }

    /** The comments on a shop's goods, newest first. */
    static List<Map<String, Object>> comments(Map<String, Object> shop) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : Store.table("comments")) {
            Map<String, Object> g = Store.find("goods", "goods_id", c.get("goods_id").toString());
            if (g != null && shop.get("shop_id").equals(g.get("shop_id"))) {
                l.add(c);
            }
        }
        l.sort(Comparator.comparingDouble(c -> -num(c.get("add_time"))));
        return l;
    }

    /** A service shop's page: its details, services, latest comments and rating, nearby services, the user's balance. */
    static Object shopIndex(Req r) throws Reply {
        Map<String, Object> s = Shop.shop(r, "shopid"), user = r.userOrNull();
        List<Map<String, Object>> goods = Shop.goodsOf(s), comments = comments(s);
        double ranks = 0;
        for (Map<String, Object> c : comments) {
            ranks += num(c.get("comment_rank"));
        }
        List<Map<String, Object>> items = new ArrayList<>(), slides = new ArrayList<>(), said = new ArrayList<>();
        for (Map<String, Object> g : goods) {
            slides.add(map("img", g.get("goods_img")));
            Map<String, Object> m = pick(g, "goods_brief", "group_status", "group_buying", "shop_price", "commission");
            m.put("service_id", g.get("goods_id"));
            m.put("service_name", g.get("goods_name"));
            m.put("serviceimg", g.get("goods_thumb"));
            m.put("ypsl", g.get("sales"));
            items.add(m);
        }
        for (Map<String, Object> c : Api.page(comments, 1, 2)) {
            Map<String, Object> u = Store.find("users", "user_id", c.get("user_id").toString());
            Map<String, Object> m = map("alias", u.get("alias"), "user_picture", u.get("user_picture"),
                    "commentscore", c.get("comment_rank"), "commentcontent", c.get("content"), "commenttime", Shop.date(c.get("add_time")));
            if (!"".equals(c.get("img"))) {
                m.put("commentimg", c.get("img"));
            }
            said.add(m);
        }
        String score = Api.money(comments.isEmpty() ? 0 : ranks / comments.size());
        Map<String, Object> detail = map("shopname", s.get("shop_name"), "street_desc", s.get("shop_desc"),
                "logo_thumb", s.get("logo"), "shopcode", "data/images/shopcode/" + s.get("shop_id") + ".png",
                "lat", s.get("lat"), "lng", s.get("lng"), "score", score, "Collection", String.valueOf(Shop.followed(user, s)),
                "percapita", Goods.oneCost(s), "address", s.get("shop_address"),
                "mobile", s.get("phone"));
        return map("shopdetail", detail, "serviceItems", map("servicenum", Api.str(goods.size()), "servicexm", items),
                "shopcomment", map("usercomment", said, "commentnum", map("commentmun", Api.str(comments.size()), "cphscore", score)),
                "moremsg", map("moremsg", s.get("shop_keyword")), "nearrecommend", nearby(s), "shoplut", slides,
                "balance", user == null ? "0" : user.get("balance"));
    }

    /** Up to 4 services of the other service shops, nearest to this shop first. */
    static List<Map<String, Object>> nearby(Map<String, Object> shop) {
        List<Map<String, Object>> shops = new ArrayList<>(Store.where("shops", "seller_type", "1")), l = new ArrayList<>();
        shops.remove(shop);
        Shop.byDistance(shops, num(shop.get("lat")), num(shop.get("lng")));
        for (Map<String, Object> s : shops) {
            for (Map<String, Object> g : Shop.goodsOf(s)) {
                if (l.size() < 4) {
                    Map<String, Object> m = pick(g, "commission", "group_buying");
                    m.put("serviceid", g.get("goods_id"));
                    m.put("servicename", g.get("goods_name"));
                    m.put("serviceimg", g.get("goods_thumb"));
                    m.put("service_bref", g.get("goods_brief"));
                    m.put("ypsl", g.get("sales"));
                    m.put("type", g.get("goodstype"));
                    l.add(m);
                }
            }
        }
        return l;
    }

    /** The user's questions to customer service with their answers: 10 a page, latest page first, each in time order. */
    static Object questions(Req r) throws Reply {
        Map<String, Object> u = r.user();
        List<Map<String, Object>> mine = Store.where("feedback", "user_id", u.get("user_id").toString());
        mine.sort(Comparator.comparingDouble(q -> -num(q.get("id"))));
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> q : Api.page(mine, r.page(), 10)) {
            Map<String, Object> m = map("question", q.get("question"), "alias", u.get("alias"), "user_picture", u.get("user_picture"),
                    "msg_time", Shop.date(q.get("add_time")));
            if (!"".equals(q.get("answer"))) {
                m.putAll(map("answer", q.get("answer"), "replytime", Shop.date(q.get("reply_time")), "replyname", q.get("reply_name")));
            }
            l.add(m);
        }
        Collections.reverse(l);
        return l;
    }

    /**
     * Pays a shop face to face: an order for the amount; with useBalance and enough balance it is paid from
     * the balance, else it waits for WeChat Pay or Alipay, which this server has not (unpaid).
     */
    static Object facePay(Req r) throws Reply {
        Map<String, Object> u = r.user(), s = Store.find("shops", "shop_id", r.p("merchantID"));
        double amount = num(r.p("moneyPaid"));
        if (s == null || amount <= 0 || !r.p("payTp").matches("wx|alipay")) {
            throw Reply.fail("40001");
        }
        String sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (10 + Store.random.nextInt(90));
        Map<String, Object> o = Store.insert("face_orders", "order_id", map("order_sn", sn, "user_id", u.get("user_id"),
                "shop_id", s.get("shop_id"), "money_paid", Api.money(amount), "pay_tp", r.p("payTp"), "pay_status", "0",
                "add_time", Api.str(Store.now())));
        double balance = num(u.get("balance"));
        if (!r.p("useBalance").equals("1") || balance < amount) {
            throw Reply.fail("支付服务未接入，订单 " + sn + " 仍为待支付");
        }
        u.put("balance", Api.money(balance - amount));
        o.put("pay_status", "2");
        o.put("pay_time", Api.str(Store.now()));
        return map("order", map("order_sn", sn, "balance_full_payed", "1"));
    }
}
