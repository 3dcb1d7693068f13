package stubserver;

import java.util.Map;

/** Test side of the bargain state: bargains running now, friends who cut, and reads of the state. */
public final class BargainData {
    private BargainData() {
    }

    /** A bargain of the user on the goods, started now, with the owner's first cut made. */
    public static String start(String uid, String goodsId) {
        long now = Store.now();
        Map<String, Object> b = Store.insert("bargains", "bargain_id", Api.map("user_id", uid, "goods_id", goodsId,
                "goods_attr", "", "bargain_price", Store.find("bargain_goods", "goods_id", goodsId).get("bargain_price"),
                "add_time", Api.str(now), "end_time", Api.str(now + 86400), "consignee", "小羊", "mobile", "13800000001",
                "address", "广东东莞常平镇常平大道1号", "order_sn", "", "shipping_status", ""));
        Bargain.cut(b, uid);
        return b.get("bargain_id").toString();
    }

    /** n new users who each cut 1 yuan off the bargain, a second apart. */
    public static void friendsCut(String bargainId, int n) {
        for (int i = 0; i < n; i++) {
            String uid = Store.insert("users", "user_id", Api.map("alias", "好友" + i, "user_picture", "")).get("user_id").toString();
            Store.insert("bargain_helps", "help_id", Api.map("bargain_id", bargainId, "user_id", uid, "money", "1.00",
                    "add_time", Api.str(Store.now() - n + i)));
        }
    }

    /** Leaves only `cents` of the bargain to cut. */
    public static void leave(String bargainId, long cents) {
        Map<String, Object> b = bargain(bargainId);
        Map<String, Object> first = Bargain.cuts(b).get(0);
        first.put("money", Bargain.yuan(Bargain.cents(first.get("money")) + Bargain.balance(b) - cents));
    }

    public static Map<String, Object> bargain(String id) {
        return Store.find("bargains", "bargain_id", id);
    }

    public static int cutsBy(String bargainId, String uid) {
        return Bargain.cutsBy(bargain(bargainId), uid);
    }

    public static String state(String bargainId) {
        return Bargain.state(bargain(bargainId));
    }

    public static Map<String, Object> row(String table, String key, String value) {
        return Store.find(table, key, value);
    }

    public static java.util.List<Map<String, Object>> rows(String table, String key, String value) {
        return Store.where(table, key, value);
    }

    public static Map<String, Object> insert(String table, String idKey, Object... kv) {
        return Store.insert(table, idKey, Api.map(kv));
    }
}
