package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Api.num;
import static stubserver.Api.pick;

/** Shops: the nearby-shops tab. */
final class Shop {
    /** Services shown under each nearby shop. */
    static final int SHOWN = 2;

    private Shop() {
    }

    static void register() {
        Api.on("Shop", "nearbyShop", Shop::nearby);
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
        shops.sort(Comparator.comparingDouble(s -> distance(lat, lng, num(s.get("lat")), num(s.get("lng")))));
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> s : Api.page(shops, r.page(), 10)) {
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
            l.add(m);
        }
        return l;
    }
}
