package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/** Shops: the nearby-shops tab, a shop's home, search and profile, the old nearby list. */
final class Shop {
    /** Services shown under each nearby shop. */
    static final int SHOWN = 2;

    private Shop() {
    }

    static void register() {
        Api.on("Shop", "nearbyShop", Shop::nearby);
        Api.on("sellerindex", Shop::sellerIndex);
        Api.on("selshopserach", Shop::search);
        Api.on("shopdetail", Shop::detail);
        Api.on("nearbynav", Shop::nearbyGoods);
    }

    /** The shop a parameter names; an unknown one answers an error. */
    static Map<String, Object> shop(Req r, String key) throws Reply {
        Map<String, Object> s = Store.find("shops", "shop_id", r.p(key));
        if (s == null) {
            throw Reply.fail("店铺不存在");
        }
        return s;
    }

    /** Unix seconds as the date and time the screens show. */
    static String date(Object stamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((long) num(stamp) * 1000));
    }

    /** The price a goods card shows: the group price while grouping, else the shop price. */
    static double price(Map<String, Object> g) {
        return num("1".equals(g.get("group_status")) ? g.get("group_buying") : g.get("shop_price"));
    }

    /** How many users follow a shop. */
    static int fans(Map<String, Object> shop) {
        return Store.where("collect_shops", "shop_id", shop.get("shop_id").toString()).size();
    }

    /** Whether this user (null: nobody) follows the shop. */
    static boolean followed(Map<String, Object> user, Map<String, Object> shop) {
        if (user != null) {
            for (Map<String, Object> c : Store.where("collect_shops", "shop_id", shop.get("shop_id").toString())) {
                if (user.get("user_id").equals(c.get("user_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sorts shops (or rows with lat/lng) nearest to lat/lng first. */
    static void byDistance(List<Map<String, Object>> l, double lat, double lng) {
        l.sort(Comparator.comparingDouble(s -> distance(lat, lng, num(s.get("lat")), num(s.get("lng")))));
    }

    /** Metres as the old lists show them: 850m, 1.2km. */
    static String metres(double m) {
        return m < 1000 ? Math.round(m) + "m" : String.format("%.1fkm", m / 1000);
    }

    /**
     * A shop's home: status 0 the header and its goods sorted by goods (5 recommended, 6 sales, 7 newest,
     * 8 price high to low, 9 low to high), 1 all goods, 2 its new goods newest first; 10 a page.
     */
    static Object sellerIndex(Req r) throws Reply {
        Map<String, Object> s = shop(r, "ru_id");
        List<Map<String, Object>> goods = goodsOf(s);
        String status = r.p("status");
        if (status.equals("2")) {
            goods.removeIf(g -> !"1".equals(g.get("is_new")));
            goods.sort(Comparator.comparingDouble(g -> -num(g.get("add_time"))));
        } else if (status.equals("0")) {
            switch (r.p("goods")) {
                case "5":
                    goods.sort(Comparator.comparingDouble(g -> -num(g.get("is_best"))));
                    break;
                case "7":
                    goods.sort(Comparator.comparingDouble(g -> -num(g.get("add_time"))));
                    break;
                case "8":
                    goods.sort(Comparator.comparingDouble(g -> -price(g)));
                    break;
                case "9":
                    goods.sort(Comparator.comparingDouble(Shop::price));
                    break;
                default:
                    break;
            }
        }
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> g : Api.page(goods, r.page(), 10)) {
            cards.add(Home.card(g));
        }
        Map<String, Object> m = map("count_goods", cards);
        if (status.equals("0")) {
            m.put("shopinformation", map("rz_shopName", s.get("shop_name"), "shop_logo", s.get("logo"),
                    "shop_bg", s.containsKey("shop_bg") ? s.get("shop_bg") : s.get("logo"), "street_desc", s.get("shop_desc"),
                    "is_official_platform", s.get("is_official_platform"), "count_gaze", Api.str(fans(s)),
                    "ifcollection", String.valueOf(followed(r.userOrNull(), s))));
        }
        return m;
    }

    /** The shop's goods whose names hold the words, 10 a page. */
    static Object search(Req r) throws Reply {
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> g : goodsOf(shop(r, "ru_id"))) {
            if (g.get("goods_name").toString().contains(r.p("goods_name").trim())) {
                cards.add(Home.card(g));
            }
        }
        return map("goods", Api.page(cards, r.page(), 10));
    }

    /** A shop's profile, with its QR code as an image this server serves. */
    static Object detail(Req r) throws Reply {
        Map<String, Object> s = shop(r, "ru_id");
        List<Map<String, Object>> goods = goodsOf(s);
        int fresh = 0, promoted = 0;
        for (Map<String, Object> g : goods) {
            fresh += "1".equals(g.get("is_new")) ? 1 : 0;
            promoted += "1".equals(g.get("group_status")) ? 1 : 0;
        }
        return map("shopcode", "data/images/shopcode/" + s.get("shop_id") + ".png",
                "goods_member", map("count_gaze", Api.str(fans(s)), "count_goods", Api.str(goods.size()),
                        "goods_new", Api.str(fresh), "goods_promoto", Api.str(promoted)),
                "goodsmsg", map("shop_name", s.get("shop_name"), "is_official_platform", s.get("is_official_platform"),
                        "shop_logo", s.get("logo"), "street_desc", s.get("shop_desc"),
                        "shop_expireDateStart", date(s.get("add_time")).substring(0, 10)));
    }

    /** Services of the service shops, nearest shop first, 10 a page. */
    static Object nearbyGoods(Req r) {
        double lat = num(r.p("latitude")), lng = num(r.p("longitude"));
        List<Map<String, Object>> shops = new ArrayList<>(Store.where("shops", "seller_type", "1"));
        byDistance(shops, lat, lng);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> s : shops) {
            for (Map<String, Object> g : goodsOf(s)) {
                Map<String, Object> m = pick(g, "goods_id", "goods_name", "market_price", "group_buying");
                m.put("shopname", s.get("shop_name"));
                m.put("shopimg", s.get("logo"));
                m.put("yssl", g.get("sales"));
                m.put("distance", metres(distance(lat, lng, num(s.get("lat")), num(s.get("lng")))));
                if (!"1".equals(g.get("group_status"))) {
                    m.remove("group_buying");
                }
                rows.add(m);
            }
        }
        return map("arr", Api.page(rows, r.page(), 10));
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A shop's goods on sale, best selling first. */
    static List<Map<String, Object>> goodsOf(Map<String, Object> shop) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : Store.where("goods", "shop_id", shop.get("shop_id").toString())) {
            if (Home.onSale(g)) {
                l.add(g);
            }
        }
        l.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
        return l;
    }

    /** Service shops nearest to lat/lng first, 10 a page, each with its first services. */
    static Object nearby(Req r) {
        double lat = num(r.p("lat")), lng = num(r.p("lng"));
        List<Map<String, Object>> shops = new ArrayList<>(Store.where("shops", "seller_type", "1"));
        byDistance(shops, lat, lng);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> s : Api.page(shops, r.page(), 10)) {
            l.add(shopItem(s, lat, lng));
        }
        return l;
    }

    /** A service shop as the shop lists show it: distance from lat/lng, its first services and how many more. */
    static Map<String, Object> shopItem(Map<String, Object> s, double lat, double lng) {
        Map<String, Object> m = pick(s, "shop_name", "shop_address", "region_name");
        m.put("ru_id", s.get("shop_id"));
        m.put("logo_thumb", s.get("logo"));
        Map<String, Object> cat = Store.find("categories", "cat_id", String.valueOf(s.get("main_cat")));
        m.put("shopMainCat", cat == null ? "" : cat.get("cat_name"));
        m.put("distance_um", Api.str(Math.round(distance(lat, lng, num(s.get("lat")), num(s.get("lng"))))));
        List<Map<String, Object>> goods = goodsOf(s), shown = new ArrayList<>();
        for (Map<String, Object> g : Api.page(goods, 1, SHOWN)) {
            shown.add(Home.card(g));
        }
        m.put("goodsList", shown);
        m.put("goodsSurplus", Api.str(goods.size() - shown.size()));
        return m;
    }
}
