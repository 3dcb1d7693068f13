package stubserver;

import java.util.List;
import java.util.Map;

/**
 * Test side of the stub server: a group order as it stands once paid (paying is an outside service),
 * made straight in the store. The first order of a group opens it.
 */
public final class Groups {
    private Groups() {
    }

    /** No group open, whatever the seeds hold. */
    public static void none() {
        Store.table("orders").removeIf(o -> "grouping".equals(o.get("status")));
    }

    /** A paid group order of the goods by the user, in the group given (null: a new group); its order id. */
    public static String join(String groupId, String goodsId, String userId) {
        Map<String, Object> g = Store.find("goods", "goods_id", goodsId);
        String now = Api.str(Store.now());
        Map<String, Object> o = Store.insert("orders", "order_id", Api.map("order_sn", "T" + now, "user_id", userId,
                "goods_type", g.get("goodstype"), "status", "grouping", "shop_id", g.get("shop_id"), "add_time", now, "pay_time", now,
                "goods", List.of(Api.map("goods_id", goodsId, "goods_name", g.get("goods_name"), "goods_price", g.get("group_buying"),
                        "goods_number", "1"))));
        o.put("group_id", groupId == null ? o.get("order_id") : groupId);
        if (groupId == null) {
            o.put("group_end", Api.str(Store.now() + 86400));
        }
        return o.get("order_id").toString();
    }
}
