package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.money;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/**
 * The cart, checkout (goods, service and cart orders), payment from the balance, cart (union)
 * orders, group buys, free-order chances and the old group-buy home.
 * Cart rows: rec_type absent or "cart" = in the shopping cart; "buy" / "group" = a buy-now or
 * group-buy line waiting at the checkout (one at a time per user). Orders: goods_type "1"/"4",
 * status unpaid → grouping (a group not yet full) → toship (goods) / unconsumed (services), or
 * cancelled; a group order carries group_id (= joyid, the order_id of the one who started it)
 * and, once paid, group_end (Unix seconds). A cart order is one order per shop, each with
 * union_sn = the order_sn of its union_orders row.
 */
final class Checkout {
    private Checkout() {
    }

    static void register() {
        Api.on("getshoppingcart", Checkout::cart);
        Api.on("editshoppingcart", r -> {
            Map<String, Object> row = rows(r.user(), r.p("rec_id")).get(0);
            row.put("goods_number", Api.str(check(goods(row), spec(row), (int) num(r.p("goods_number")))));
            return "修改成功";
        });
        Api.on("delshoppingcart", r -> {
            Store.table("cart").removeAll(rows(r.user(), r.p("rec_id")));
            return "删除成功";
        });
        Api.on("addtoflow", r -> flow(r.user(), rows(r.user(), r.p("cart_value"))));
        Api.on("addUnionOrder", Checkout::addUnion);
        Api.on("unionOrderDetail", Checkout::unionDetail);
        Api.on("cancelUnionOrder", r -> {
            Map<String, Object> un = union(r);
            if (!"0".equals(un.get("is_paid")) || "2".equals(un.get("order_state"))) {
                throw Reply.fail("该订单不能取消");
            }
            un.put("order_state", "2");
            Store.where("orders", "union_sn", un.get("order_sn").toString()).forEach(o -> o.put("status", "cancelled"));
            return "订单已取消";
        });
        Api.on("addservice", r -> {
            Map<String, Object> u = r.user();
            Map<String, Object> g = Store.find("goods", "goods_id", r.p("goods_id"));
            if (g == null || !"4".equals(g.get("goodstype"))) {
                throw Reply.fail("服务不存在");
            }
            return serviceFlow(u, addRow(u, g, r.p("spec"), (int) num(r.p("goods_number")), "buy"));
        });
        Api.on("addnumber", r -> {
            Map<String, Object> row = rows(r.user(), r.p("cart_value")).get(0);
            int n = check(goods(row), spec(row), (int) num(r.p("number")));
            row.put("goods_number", Api.str(n));
            return map("amount", money(unit(row) * n), "goods_number", Api.str(n));
        });
        Api.on("adddone", r -> done(r, false));
        Api.on("addservicedone", r -> done(r, false));
        Api.on("addgroupdone", r -> done(r, true));
        Api.on("joingroup", Checkout::joinGroup);
        Api.on("userfree", Checkout::userFree);
        Api.on("tuanindex", Checkout::tuanIndex);
        // the invoice notes: an article page like Home's
        Api.web("article/index/invoicenotes", Api.pages.get("article/index/articledetail"));
    }

    static Map<String, Object> settings() {
        return Store.obj("checkout");
    }

    static String date(Object unixSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((long) num(unixSeconds) * 1000));
    }

    // ---- goods, specs, prices and stock

    static Map<String, Object> goods(Map<String, Object> row) {
        return Store.find("goods", "goods_id", String.valueOf(row.get("goods_id")));
    }

    @SuppressWarnings("unchecked")
    static List<String> spec(Map<String, Object> row) {
        return (List<String>) (List<?>) Store.list(row, "spec");
    }

    /** Every attribute value of a goods, in order. */
    static List<Map<String, Object>> values(Map<String, Object> g) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> a : Home.list(g, "attrs")) {
            l.addAll(Home.list(a, "values"));
        }
        return l;
    }

    /** "颜色:黑色,尺码:L" for the chosen values. */
    static String attrText(Map<String, Object> g, List<String> spec) {
        List<String> l = new ArrayList<>();
        for (Map<String, Object> a : Home.list(g, "attrs")) {
            for (Map<String, Object> v : Home.list(a, "values")) {
                if (spec.contains(v.get("id"))) {
                    l.add(a.get("name") + ":" + v.get("label"));
                }
            }
        }
        return String.join(",", l);
    }

    /** The price of one unit: the shop or group price plus the chosen values' prices. */
    static double unit(Map<String, Object> g, List<String> spec, boolean group) {
        double p = num(g.get(group ? "group_buying" : "shop_price"));
        for (Map<String, Object> v : values(g)) {
            p += spec.contains(v.get("id")) ? num(v.get("price")) : 0;
        }
        return p;
    }

    static double unit(Map<String, Object> row) {
        return unit(goods(row), spec(row), group(row));
    }

    /** Units in stock: the row of the chosen combination, or the goods' own number. */
    static int stock(Map<String, Object> g, List<String> spec) {
        List<Map<String, Object>> combos = Home.list(g, "stock");
        for (Map<String, Object> s : combos) {
            if (new HashSet<>(Store.list(s, "goods_attr")).equals(new HashSet<Object>(spec))) {
                return (int) num(s.get("product_number"));
            }
        }
        return combos.isEmpty() ? (int) num(g.get("goods_number")) : 0;
    }

    /** n if that many of this goods and spec can be bought at once. */
    static int check(Map<String, Object> g, List<String> spec, int n) throws Reply {
        if (g == null || !Home.onSale(g)) {
            throw Reply.fail("商品已下架");
        }
        if (n < 1) {
            throw Reply.fail("购买数量不能小于1");
        }
        if (n > stock(g, spec)) {
            throw Reply.fail("库存不足");
        }
        int limit = (int) num(g.get("single_limit"));
        if (limit > 0 && n > limit) {
            throw Reply.fail("单次限购" + limit + "件");
        }
        return n;
    }

    // ---- cart rows and the checkout data

    /**
     * A row waiting at the checkout: kind "buy" (buy now) or "group"; a user's earlier waiting
     * rows are dropped. spec: value ids joined with "|" or ",".
     */
    static Map<String, Object> addRow(Map<String, Object> u, Map<String, Object> g, String specText, int n, String kind)
            throws Reply {
        List<String> spec = new ArrayList<>();
        for (String id : specText.split("[|,]")) {
            if (!id.isEmpty()) {
                spec.add(id);
            }
        }
        for (Map<String, Object> a : Home.list(g, "attrs")) {
            if (Home.list(a, "values").stream().noneMatch(v -> spec.contains(v.get("id")))) {
                throw Reply.fail("请选择" + a.get("name"));
            }
        }
        check(g, spec, n);
        Store.table("cart").removeIf(c -> u.get("user_id").equals(c.get("user_id")) && !inCart(c));
        return Store.insert("cart", "rec_id", map("user_id", u.get("user_id"), "goods_id", g.get("goods_id"),
                "spec", spec, "goods_number", Api.str(n), "add_time", Api.str(Store.now()), "rec_type", kind));
    }

    static boolean inCart(Map<String, Object> row) {
        return row.getOrDefault("rec_type", "cart").equals("cart");
    }

    /** The user's rows named in a comma list of rec_ids. */
    static List<Map<String, Object>> rows(Map<String, Object> u, String recIds) throws Reply {
        List<Map<String, Object>> l = new ArrayList<>();
        for (String id : recIds.split(",")) {
            Map<String, Object> row = Store.find("cart", "rec_id", id.trim());
            if (row == null || !u.get("user_id").equals(row.get("user_id"))) {
                throw Reply.fail(recIds.isEmpty() ? "请选择商品" : "购物车中没有该商品");
            }
            l.add(row);
        }
        return l;
    }

    /** A checkout line of a row, priced as a group buy or not. */
    static Map<String, Object> line(Map<String, Object> row, boolean group) {
        Map<String, Object> g = goods(row);
        double price = unit(g, spec(row), group);
        Map<String, Object> m = pick(g, "goods_id", "goods_name", "goods_thumb");
        m.put("rec_id", row.get("rec_id"));
        m.put("goods_price", money(price));
        m.put("goods_number", row.get("goods_number"));
        m.put("subtotal", money(price * num(row.get("goods_number"))));
        m.put("goods_attr", attrText(g, spec(row)));
        m.put("goods_attr_id", String.join(",", spec(row)));
        m.put("type", g.get("goodstype"));
        return m;
    }

    static Map<String, Object> shopOf(Map<String, Object> row) {
        return Store.find("shops", "shop_id", String.valueOf(goods(row).get("shop_id")));
    }

    /** The user's free-order chances still valid, or null. */
    static Map<String, Object> chances(Map<String, Object> u) {
        Map<String, Object> c = Store.find("free_chances", "user_id", u.get("user_id").toString());
        return c != null && num(c.get("num")) > 0 && num(c.get("end_time")) > Store.now() ? c : null;
    }

    static String balance(Map<String, Object> u) {
        return money(num(u.get("balance")));
    }

    static boolean group(Map<String, Object> row) {
        return "group".equals(row.get("rec_type"));
    }

    /**
     * The goods checkout (GoodsOrderAddActivity, UnionOrderAddActivity): default address,
     * lines by shop (group rows at the group price), invoice choices, total, free chances and balance.
     */
    static Map<String, Object> flow(Map<String, Object> u, List<Map<String, Object>> rows) throws Reply {
        Map<String, Map<String, Object>> shops = new LinkedHashMap<>();
        List<String> recIds = new ArrayList<>();
        double total = 0;
        for (Map<String, Object> row : rows) {
            check(goods(row), spec(row), (int) num(row.get("goods_number")));
            Map<String, Object> shop = shopOf(row);
            Map<String, Object> s = shops.computeIfAbsent(shop.get("shop_id").toString(), k -> map("shipping_type", "0",
                    "ru_name", shop.get("shop_name"), "ru_id", shop.get("shop_id"), "bonus_id", "0",
                    "shop_logo", shop.get("logo"), "goods_list", new ArrayList<>()));
            Map<String, Object> line = line(row, group(row));
            Home.list(s, "goods_list").add(line);
            total += num(line.get("subtotal"));
            recIds.add(row.get("rec_id").toString());
        }
        Map<String, Object> addr = address(u, null);
        Map<String, Object> c = chances(u);
        return map("consignee", addr == null ? "false" : consignee(addr), "cart_value", String.join(",", recIds),
                "goodslist", new ArrayList<>(shops.values()), "order", map("inv_payee", "个人", "inv_content", "不开发票"),
                "inv_content_list", settings().get("inv_contents"), "all_amount", money(total),
                "free", c == null ? "0" : c.get("num"), "balance", balance(u));
    }

    /** The service checkout (ServiceOrderAddActivity) of one row. */
    static Map<String, Object> serviceFlow(Map<String, Object> u, Map<String, Object> row) {
        Map<String, Object> shop = shopOf(row), line = line(row, group(row)), c = chances(u);
        Map<String, Object> m = map("cart_value", row.get("rec_id"), "goods_number", row.get("goods_number"),
                "goodslist", List.of(map("amount", line.get("subtotal"), "ru_name", shop.get("shop_name"),
                        "shop_logo", shop.get("logo"), "ru_id", shop.get("shop_id"), "goods_list", List.of(line))),
                "free", c == null ? "0" : c.get("num"), "balance", balance(u));
        if (!"".equals(u.getOrDefault("mobile_phone", ""))) {
            m.put("mobile_phone", u.get("mobile_phone"));
        }
        return m;
    }

    /** The user's address of this id, or (id null) the default one; null when there is none. */
    static Map<String, Object> address(Map<String, Object> u, String id) {
        List<Map<String, Object>> l = Store.where("addresses", "user_id", u.get("user_id").toString());
        for (Map<String, Object> a : l) {
            if (id == null ? "1".equals(a.get("is_default")) : id.equals(a.get("address_id"))) {
                return a;
            }
        }
        return id == null && !l.isEmpty() ? l.get(0) : null;
    }

    static String region(Map<String, Object> a) {
        return "" + a.get("province") + a.get("city") + a.get("district");
    }

    static Map<String, Object> consignee(Map<String, Object> a) {
        Map<String, Object> m = pick(a, "address_id", "consignee", "address", "mobile");
        m.put("region", region(a));
        return m;
    }

    static void cartPage(List<Map<String, Object>> shops, Map<String, Object> row) {
        Map<String, Object> g = goods(row), shop = shopOf(row);
        Map<String, Object> s = shops.stream().filter(x -> x.get("ru_id").equals(shop.get("shop_id"))).findFirst().orElse(null);
        if (s == null) {
            s = map("ru_id", shop.get("shop_id"), "shop_name", shop.get("shop_name"), "seller_type", shop.get("seller_type"),
                    "goodsshop", new ArrayList<>());
            shops.add(s);
        }
        Map<String, Object> m = pick(row, "rec_id", "goods_id", "goods_number");
        m.put("goods_name", g.get("goods_name"));
        m.put("goods_img", g.get("goods_thumb"));
        m.put("goods_price", money(unit(g, spec(row), false)));
        m.put("goods_attr", attrText(g, spec(row)));
        m.put("status", Home.onSale(g) ? "0" : "1");
        Home.list(s, "goodsshop").add(m);
    }

    /** The shopping cart by shop, newest first. */
    static Object cart(Req r) throws Reply {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> c : Store.where("cart", "user_id", r.uid())) {
            if (inCart(c)) {
                rows.add(0, c);
            }
        }
        List<Map<String, Object>> shops = new ArrayList<>();
        rows.forEach(c -> cartPage(shops, c));
        return map("getshoppingcart", shops);
    }

    // ---- orders and payment

    static Map<String, Object> newOrder(Map<String, Object> u, List<Map<String, Object>> rows, boolean group,
                                        Map<String, Object> addr, Req r) {
        List<Map<String, Object>> lines = new ArrayList<>();
        double total = 0;
        for (Map<String, Object> row : rows) {
            Map<String, Object> l = line(row, group);
            lines.add(map("goods_id", l.get("goods_id"), "goods_name", l.get("goods_name"), "goods_attr", l.get("goods_attr"),
                    "spec", spec(row), "goods_price", l.get("goods_price"), "goods_number", l.get("goods_number")));
            total += num(l.get("subtotal"));
        }
        Map<String, Object> g = goods(rows.get(0));
        Map<String, Object> o = Store.insert("orders", "order_id", map("user_id", u.get("user_id"),
                "goods_type", g.get("goodstype"), "status", "unpaid", "shop_id", g.get("shop_id"),
                "address_id", addr == null ? "0" : addr.get("address_id"), "add_time", Api.str(Store.now()), "pay_time", "0",
                "goods_amount", money(total), "shipping_fee", "0.00", "money_paid", "0.00", "surplus", "0.00",
                "order_amount", money(total), "goods", lines, "pay_id", r.p("pay_id")));
        o.put("order_sn", new SimpleDateFormat("yyyyMMddHH").format(new Date()) + String.format("%06d", (long) num(o.get("order_id"))));
        return o;
    }

    /** Pays the orders when they cost nothing, or from the balance when asked and it covers them all. */
    static boolean pay(Map<String, Object> u, List<Map<String, Object>> orders, boolean useBalance) {
        double total = 0;
        for (Map<String, Object> o : orders) {
            total += num(o.get("order_amount"));
        }
        if (total > 0 && (!useBalance || num(u.get("balance")) < total)) {
            return false;
        }
        u.put("balance", money(num(u.get("balance")) - total));
        orders.forEach(o -> paid(o, "surplus"));
        return total > 0;
    }

    /**
     * Marks an order paid by `field` ("surplus" = balance, "money_paid" = online): stock and sales
     * move, and a group order opens its group or completes it.
     */
    static void paid(Map<String, Object> o, String field) {
        o.put(field, money(num(o.get(field)) + num(o.get("order_amount"))));
        o.put("order_amount", "0.00");
        o.put("pay_time", Api.str(Store.now()));
        for (Map<String, Object> l : Home.list(o, "goods")) {
            Map<String, Object> g = goods(l);
            int n = (int) num(l.get("goods_number"));
            g.put("goods_number", Api.str((long) num(g.get("goods_number")) - n));
            g.put("sales", Api.str((long) num(g.get("sales")) + n));
            for (Map<String, Object> s : Home.list(g, "stock")) {
                if (new HashSet<>(Store.list(s, "goods_attr")).equals(new HashSet<>(Store.list(l, "spec")))) {
                    s.put("product_number", Api.str((long) num(s.get("product_number")) - n));
                }
            }
        }
        String after = "4".equals(o.get("goods_type")) ? "unconsumed" : "toship";
        if (!o.containsKey("group_id")) {
            o.put("status", after);
            return;
        }
        o.put("status", "grouping");
        if (o.get("group_id").equals(o.get("order_id"))) {
            o.put("group_end", Api.str(Store.now() + 3600 * (long) num(settings().get("group_hours"))));
        }
        List<Map<String, Object>> members = members(o.get("group_id").toString());
        if (members.size() >= people(o)) {
            members.forEach(m -> m.put("status", after));
        }
    }

    /** The paid orders of a group. */
    static List<Map<String, Object>> members(String groupId) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : Store.where("orders", "group_id", groupId)) {
            if (!Arrays.asList("unpaid", "cancelled").contains(o.get("status"))) {
                l.add(o);
            }
        }
        return l;
    }

    static int people(Map<String, Object> o) {
        return (int) num(goods(Home.list(o, "goods").get(0)).get("group_num"));
    }

    /** "2" full, "1" open (its starter has paid, time is left), "0" not open. */
    static String groupStatus(Map<String, Object> owner, List<Map<String, Object>> members) {
        if (members.size() >= people(owner)) {
            return "2";
        }
        return num(owner.get("group_end")) > Store.now() ? "1" : "0";
    }

    /** Submits the goods or service checkout (adddone, addservicedone, addgroupdone). */
    static Object done(Req r, boolean group) throws Reply {
        Map<String, Object> u = r.user();
        List<Map<String, Object>> rows = rows(u, r.p("cart_value"));
        Map<String, Object> g = goods(rows.get(0)), addr = null, owner = null;
        for (Map<String, Object> row : rows) {
            check(goods(row), spec(row), (int) num(row.get("goods_number")));
        }
        if ("4".equals(g.get("goodstype"))) {
            if ("".equals(u.getOrDefault("mobile_phone", ""))) {
                throw Reply.fail("请先绑定手机号");
            }
        } else if ((addr = address(u, r.p("address_id"))) == null) {
            throw Reply.fail("请先填写收货信息");
        }
        if (group && !"1".equals(g.get("group_status"))) {
            throw Reply.fail("该商品不支持拼团");
        }
        if (group && r.has("pin_u")) {
            Map<String, Object> joined = Store.find("orders", "order_id", r.p("pin_u"));
            owner = joined == null ? null : Store.find("orders", "order_id", String.valueOf(joined.get("group_id")));
            if (owner == null || !g.get("goods_id").equals(Home.list(owner, "goods").get(0).get("goods_id"))) {
                throw Reply.fail("拼团不存在");
            }
            List<Map<String, Object>> members = members(owner.get("order_id").toString());
            if (!"1".equals(groupStatus(owner, members))) {
                throw Reply.fail("该拼团已结束");
            }
            if (members.stream().anyMatch(m -> u.get("user_id").equals(m.get("user_id")))) {
                throw Reply.fail("您已参与该拼团");
            }
        }
        Map<String, Object> c = chances(u);
        boolean free = group && r.p("free").equals("1");
        if (free && c == null) {
            throw Reply.fail("您没有免单机会");
        }
        Map<String, Object> o = newOrder(u, rows, group, addr, r);
        if (group) {
            o.put("group_id", owner == null ? o.get("order_id") : owner.get("order_id"));
        }
        if (free) {
            c.put("num", Api.str((long) num(c.get("num")) - 1));
            o.put("free", "1");
            o.put("order_amount", money(num(o.get("order_amount")) - unit(g, spec(rows.get(0)), true)));
        }
        for (String k : new String[]{"inv_payee", "inv_content", "inv_head", "inv_number", "need_inv"}) {
            o.put(k, r.p(k));
        }
        Store.table("cart").removeAll(rows);
        Map<String, Object> m = map("order_sn", o.get("order_sn"), "order_id", o.get("order_id"));
        if (pay(u, List.of(o), r.p("useBalance").equals("1"))) {
            m.put("balance_full_payed", "1");
        }
        return map("order", m);
    }

    // ---- cart (union) orders

    /** Submits the cart checkout: one order per shop under one union order. */
    static Object addUnion(Req r) throws Reply {
        Map<String, Object> u = r.user();
        Map<String, Object> addr = address(u, r.p("address_id"));
        if (addr == null) {
            throw Reply.fail("请先填写收货信息");
        }
        List<List<Map<String, Object>>> shops = new ArrayList<>();
        for (String shop : r.p("shop_cart_values").split(";")) {
            List<Map<String, Object>> rows = rows(u, shop.substring(shop.indexOf(':') + 1));
            for (Map<String, Object> row : rows) {
                check(goods(row), spec(row), (int) num(row.get("goods_number")));
            }
            shops.add(rows);
        }
        Map<String, Object> un = Store.insert("union_orders", "union_id", map("user_id", u.get("user_id"),
                "address_id", addr.get("address_id"), "pay_id", r.p("pay_id"), "is_paid", "0", "order_state", "0",
                "add_time", Api.str(Store.now())));
        un.put("order_sn", new SimpleDateFormat("yyyyMMddHH").format(new Date()) + String.format("%08d", (long) num(un.get("union_id"))));
        List<Map<String, Object>> orders = new ArrayList<>();
        double total = 0;
        for (List<Map<String, Object>> rows : shops) {
            Map<String, Object> o = newOrder(u, rows, false, addr, r);
            o.put("union_sn", un.get("order_sn"));
            total += num(o.get("order_amount"));
            orders.add(o);
            Store.table("cart").removeAll(rows);
        }
        un.put("order_amount", money(total));
        Map<String, Object> m = map("order_sn", un.get("order_sn"));
        if (pay(u, orders, r.p("useBalance").equals("1"))) {
            un.put("is_paid", "1");
            m.put("balance_full_payed", "1");
        }
        return map("order", m);
    }

    static Map<String, Object> union(Req r) throws Reply {
        Map<String, Object> un = Store.find("union_orders", "order_sn", r.p("order_sn"));
        if (un == null || !r.uid().equals(un.get("user_id"))) {
            throw Reply.fail("订单不存在");
        }
        return un;
    }

    static Object unionDetail(Req r) throws Reply {
        Map<String, Object> un = union(r);
        List<Map<String, Object>> shops = new ArrayList<>();
        long count = 0;
        for (Map<String, Object> o : Store.where("orders", "union_sn", un.get("order_sn").toString())) {
            Map<String, Object> shop = Store.find("shops", "shop_id", o.get("shop_id").toString());
            List<Map<String, Object>> goods = new ArrayList<>();
            for (Map<String, Object> l : Home.list(o, "goods")) {
                Map<String, Object> m = pick(l, "goods_name", "goods_attr", "goods_price", "goods_number");
                m.put("goods_thumb", goods(l).get("goods_thumb"));
                goods.add(m);
                count += (long) num(l.get("goods_number"));
            }
            shops.add(map("balance", num(o.get("surplus")), "logo_thumb", shop.get("logo"), "online_pay", o.get("money_paid"),
                    "online_pay_desc", "在线支付", "order_id", o.get("order_id"), "order_sn", o.get("order_sn"),
                    "ru_id", shop.get("shop_id"), "rz_shopName", shop.get("shop_name"), "seller_type", shop.get("seller_type"),
                    "goods", goods));
        }
        Map<String, Object> a = Store.find("addresses", "address_id", un.get("address_id").toString());
        Map<String, Object> info = pick(un, "is_paid", "order_amount", "order_sn", "order_state", "pay_id");
        info.put("add_time", date(un.get("add_time")));
        info.put("goods_num", Api.str(count));
        info.put("consignee", a == null ? "" : a.get("consignee"));
        info.put("mobile", a == null ? "" : a.get("mobile"));
        info.put("shipping_address", a == null ? "" : region(a) + a.get("address"));
        return map("shop_order", shops, "order_info", info);
    }

    // ---- group buys, free chances, the old group-buy home

    /** Group goods on sale, best selling first. */
    static List<Map<String, Object>> groupGoods() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : Store.table("goods")) {
            if (Home.onSale(g) && "1".equals(g.get("group_status"))) {
                l.add(g);
            }
        }
        l.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
        return l;
    }

    /** The group of an order: its goods, members, places left, end time and my part in it. */
    static Object joinGroup(Req r) throws Reply {
        Map<String, Object> o = Store.find("orders", "order_id", r.p("order_id"));
        Map<String, Object> owner = o == null ? null : Store.find("orders", "order_id", String.valueOf(o.get("group_id")));
        if (owner == null) {
            throw Reply.fail("拼团不存在");
        }
        Map<String, Object> u = r.userOrNull();
        Map<String, Object> g = goods(Home.list(owner, "goods").get(0));
        List<Map<String, Object>> members = members(owner.get("order_id").toString());
        int people = people(owner);
        Map<String, Object> goods = pick(g, "goods_name", "is_official_platform", "goods_img", "goods_id", "single_limit", "goods_number");
        // the goods' own spec form: g_version "1" with v2_attrs, else "0" with goodsAttrInfo below
        if ("1".equals(g.get("g_version"))) {
            Goods.putAttrs(goods, g);
        } else {
            goods.put("g_version", "0");
        }
        goods.put("new_price", money(num(g.get("shop_price")) - num(g.get("group_buying"))));
        goods.put("goods_price", g.get("group_buying"));
        goods.put("goods_amount", g.get("group_buying"));
        goods.put("groups_num", Api.str(people));
        goods.put("type", g.get("goodstype"));
        goods.put("people", Api.str(people));
        List<Map<String, Object>> like = new ArrayList<>();
        for (Map<String, Object> x : groupGoods()) {
            if (!x.equals(g)) {
                Map<String, Object> m = pick(x, "goods_img", "goods_name", "group_buying", "goods_id", "is_official_platform");
                m.put("num", x.get("sales"));
                m.put("type", x.get("goodstype"));
                like.add(m);
            }
        }
        String me = u == null ? "" : u.get("user_id").toString();
        List<Map<String, Object>> pinyou = new ArrayList<>();
        boolean joined = false;
        for (Map<String, Object> m : members) {
            if (m != owner) {
                pinyou.add(pick(Store.find("users", "user_id", m.get("user_id").toString()), "user_picture"));
                joined |= me.equals(m.get("user_id"));
            }
        }
        Map<String, Object> pz = pick(Store.find("users", "user_id", owner.get("user_id").toString()), "user_picture", "user_id");
        Map<String, Object> m = map("group_status", groupStatus(owner, members), "goods", goods, "goodsnum", g.get("sales"),
                "goodsAttrInfo", map("attr", g.get("attrs"), "attr_stock", g.get("stock")), "cnxh", Api.page(like, 1, 6),
                "groups_num", Api.str(Math.max(0, people - members.size())), "joyid", owner.get("order_id"),
                "groupyou", joined ? "1" : "0",
                "groupz", me.equals(owner.get("user_id")) ? "1" : "0", "pinyou", pinyou, "pzuser", pz);
        if (owner.containsKey("group_end")) {
            m.put("data_pay_time", date(owner.get("group_end")));
        }
        return m;
    }

    /** My free-order chances and the goods they apply to, or (none) goods I may like. */
    static Object userFree(Req r) throws Reply {
        Map<String, Object> c = chances(r.user());
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : groupGoods()) {
            Map<String, Object> m = pick(g, "goods_id", "goods_name", "goods_img", "goods_thumb", "shop_price", "group_buying");
            m.put("num", g.get("sales"));
            m.put("type", g.get("goodstype"));
            l.add(m);
        }
        if (c == null) {
            return map("free", "0", "cnxh", l);
        }
        return map("free", c.get("num"), "end_time", date(c.get("end_time")), "free_list", l);
    }

    /** The old group-buy home: service categories, an ad, goods categories, a slider and the group goods. */
    static Object tuanIndex(Req r) {
        List<Map<String, Object>> cate = new ArrayList<>(), nav = new ArrayList<>(), goods = new ArrayList<>();
        Home.children("0", "4").forEach(c -> cate.add(map("name", c.get("cat_name"), "id", c.get("cat_id"))));
        Home.children("0", "1").forEach(c -> nav.add(map("name", c.get("cat_name"), "img", c.get("cat_icon"))));
        List<Object> slider = new ArrayList<>();
        Home.list(Store.obj("home"), "carousel").forEach(b -> slider.add(r.base() + b.get("img")));
        List<Map<String, Object>> all = groupGoods();
        for (Map<String, Object> g : all) {
            Map<String, Object> m = pick(g, "goods_id", "goods_name", "shop_price");
            m.put("goods_thumb", r.base() + g.get("goods_thumb"));
            m.put("saled", g.get("sales"));
            m.put("type", g.get("goodstype"));
            goods.add(m);
        }
        Map<String, Object> m = map("cate", cate, "nav", nav, "slider", slider, "goods", goods);
        if (!all.isEmpty()) {
            m.put("adv", map("goods_id", all.get(0).get("goods_id"), "type", "app", "img", r.base() + all.get(0).get("goods_img")));
        }
        return m;
    }
}
