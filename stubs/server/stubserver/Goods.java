package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.Api.map;
import static stubserver.Api.money;
import static stubserver.Api.num;
import static stubserver.Api.pick;
import static stubserver.Api.str;

/**
 * Goods and services: categories, search, themed lists, the detail (goods and services alike), its
 * comments and open groups, favourites of goods and shops, and the detail's calls that put goods in
 * the cart or start a purchase. Cart rows: without rec_type a row is in the user's cart; rec_type
 * "buy" (buy now) or "group" (group buy) is the one line waiting at a checkout, named by cart_value.
 * Groups: paid orders with status "grouping"; group_id is the order_id of the group's first order,
 * whose group_end (Unix seconds) closes it; it is full once goods.group_num orders have joined.
 */
final class Goods {
    static final int PAGE = 10;
    /** Open groups shown on a detail, and per page of the open-groups dialog. */
    static final int GROUPS = 5;

    private Goods() {
    }

    static void register() {
        Api.on("groupsgoodsdetail", Goods::detail);
        Api.on("householdcls", Goods::topCategory);
        Api.on("householdtv", Goods::subCategory);
        Api.on("serachkeyword", r -> {
            List<Map<String, Object>> l = new ArrayList<>(Store.table("keywords"));
            l.sort(Comparator.comparingDouble(k -> -num(k.get("count"))));
            List<Map<String, Object>> key = new ArrayList<>();
            Api.page(l, 1, PAGE).forEach(k -> key.add(pick(k, "keyword")));
            return map("key", key);
        });
        Api.on("allserach", Goods::search);
        Api.on("IndexCategoryNav", "saleGoods", r -> {
            // priceTp 1: goods to 9.9, 2: goods to 19.9, 3: services to 9.9, 4: services to 1
            int tp = Math.max(0, Math.min(4, (int) num(r.p("priceTp"))));
            double max = new double[]{0, 9.9, 19.9, 9.9, 1}[tp];
            return themed(r.page(), PAGE, g -> (tp > 2 ? "4" : "1").equals(g.get("goodstype")) && price(g) <= max);
        });
        Api.on("IndexCategoryNav", "brandsAndQualityGoods", r -> themed(r.page(), Math.max(1, (int) num(r.p("size"))),
                g -> "1".equals(g.get("goodstype")) && "1".equals(g.get(r.p("requestTp").equals("brandSale") ? "is_official_platform" : "is_best"))));
        Api.on("goodscommentlist", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : Api.page(comments(r.p("goods_id")), r.page(), PAGE)) {
                Map<String, Object> m = comment(c);
                m.put("add_time", date(c.get("add_time")));
                putIf(m, "img_thumb", c.get("img"));
                putIf(m, "sellercomment", c.get("seller_reply"));
                l.add(m);
            }
            return l;
        });
        Api.on("getGroupBuyOrderListByPage", r -> Api.page(groups(r.p("goodsID")), r.page(), GROUPS));
        Api.on("addgoodscollect", r -> {
            String uid = r.uid();
            Map<String, Object> g = goods(r.p("goods_id"));
            if (collected(uid, g.get("goods_id").toString())) {
                throw Reply.fail("您已收藏过该商品");
            }
            Store.insert("collect_goods", "rec_id", map("user_id", uid, "goods_id", g.get("goods_id"), "add_time", str(Store.now())));
            return "收藏成功";
        });
        Api.on("delgoodsCollection", r -> {
            String uid = r.uid();
            if (!Store.table("collect_goods").removeIf(c -> uid.equals(c.get("user_id")) && r.p("goods_id").equals(c.get("goods_id")))) {
                throw Reply.fail("该商品未收藏");
            }
            return "已取消收藏";
        });
        Api.on("collectgoodslist", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : newest(Store.where("collect_goods", "user_id", r.uid()))) {
                Map<String, Object> g = Store.find("goods", "goods_id", c.get("goods_id").toString());
                if (g != null && r.p("goodstype").equals(g.get("goodstype"))) {
                    Map<String, Object> m = Home.card(g);
                    m.put("add_time", date(c.get("add_time")));
                    l.add(m);
                }
            }
            return Api.page(l, r.page(), PAGE);
        });
        Api.on("storecollect", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : newest(Store.where("collect_shops", "user_id", r.uid()))) {
                Map<String, Object> s = Store.find("shops", "shop_id", c.get("shop_id").toString());
                if (s != null) {
                    Map<String, Object> m = pick(s, "seller_type", "shop_name", "shop_keyword", "region_name");
                    m.put("ru_id", s.get("shop_id"));
                    m.put("logo_thumb", s.get("logo"));
                    m.put("rank", rank(s));
                    m.put("oneCost", oneCost(s));
                    l.add(m);
                }
            }
            return Api.page(l, r.page(), PAGE);
        });
        Api.on("addstorecollect", r -> {
            String uid = r.uid();
            if (Store.find("shops", "shop_id", r.p("ru_id")) == null) {
                throw Reply.fail("店铺不存在");
            }
            for (Map<String, Object> c : Store.where("collect_shops", "user_id", uid)) {
                if (r.p("ru_id").equals(c.get("shop_id"))) {
                    throw Reply.fail("您已收藏过该店铺");
                }
            }
            Store.insert("collect_shops", "rec_id", map("user_id", uid, "shop_id", r.p("ru_id"), "add_time", str(Store.now())));
            return "收藏成功";
        });
        Api.on("delstorecollect", r -> {
            String uid = r.uid();
            if (!Store.table("collect_shops").removeIf(c -> uid.equals(c.get("user_id")) && r.p("ru_id").equals(c.get("shop_id")))) {
                throw Reply.fail("该店铺未收藏");
            }
            return "已取消收藏";
        });
        Api.on("addtocartalone", Goods::addToCart);
        Api.on("addtocart", r -> checkout(r, "buy"));
        Api.on("addgroup", r -> checkout(r, "group"));
    }

    /** A goods or service on sale. */
    static Map<String, Object> goods(String id) throws Reply {
        Map<String, Object> g = Store.find("goods", "goods_id", id);
        if (g == null) {
            throw Reply.fail("商品不存在");
        }
        if (!Home.onSale(g)) {
            throw Reply.fail("商品已经下架了");
        }
        return g;
    }

    /** The price a list shows: the group price of a group goods, else the shop price. */
    static double price(Map<String, Object> g) {
        return num(g.get("1".equals(g.get("group_status")) ? "group_buying" : "shop_price"));
    }

    static String date(Object stamp) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date((long) num(stamp) * 1000));
    }

    static void putIf(Map<String, Object> m, String key, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            m.put(key, value);
        }
    }

    static List<Map<String, Object>> newest(List<Map<String, Object>> rows) {
        rows.sort(Comparator.comparingDouble(c -> -num(c.get("add_time"))));
        return rows;
    }

    static List<Map<String, Object>> onSale(Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : Store.table("goods")) {
            if (Home.onSale(g) && filter.test(g)) {
                l.add(g);
            }
        }
        return l;
    }

    static List<Map<String, Object>> cards(List<Map<String, Object>> goods) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : goods) {
            Map<String, Object> m = Home.card(g);
            m.put("type", g.get("goodstype"));
            l.add(m);
        }
        return l;
    }

    /** A top category: its best goods as slides, its sub-categories, and its goods: 1 best first, 2 most reduced first, 3 best selling first. */
    static Object topCategory(Req r) {
        List<String> cats = new ArrayList<>(List.of(r.p("parent_id")));
        Home.children(r.p("parent_id"), null).forEach(c -> cats.add(c.get("cat_id").toString()));
        List<Map<String, Object>> l = newest(onSale(g -> cats.contains(String.valueOf(g.get("cat_id")))));
        if (r.p("status").equals("2")) {
            l.removeIf(g -> price(g) >= num(g.get("market_price")));
            l.sort(Comparator.comparingDouble(g -> price(g) / num(g.get("market_price"))));
        } else {
            l.sort(Comparator.comparingDouble(g -> r.p("status").equals("3") ? -num(g.get("sales")) : -num(g.get("is_best"))));
        }
        List<Map<String, Object>> slider = new ArrayList<>(), nav = new ArrayList<>();
        for (Map<String, Object> g : l) {
            if ("1".equals(g.get("is_best"))) {
                slider.add(map("img", g.get("goods_img"), "goods_id", g.get("goods_id")));
            }
        }
        for (Map<String, Object> c : Home.children(r.p("parent_id"), null)) {
            nav.add(map("cat_id", c.get("cat_id"), "name", c.get("cat_name"), "img", c.get("cat_icon")));
        }
        return map("slider", slider, "nav", nav, "goods", cards(Api.page(l, r.page(), PAGE)));
    }

    /** A sub-category's goods: 0 newest first, 4/1 by sales down/up, 2/3 by price up/down. */
    static Object subCategory(Req r) {
        List<Map<String, Object>> l = newest(onSale(g -> r.p("cat_id").equals(g.get("cat_id"))));
        String s = r.p("status");
        if (!s.equals("0")) {
            l.sort(Comparator.comparingDouble(g -> (s.equals("4") || s.equals("3") ? -1 : 1) * num(s.equals("1") || s.equals("4") ? g.get("sales") : price(g))));
        }
        return map("allgoods", cards(Api.page(l, r.page(), PAGE)));
    }

    /** Goods and services whose name, brief or category holds the term; each search counts for the hot keywords. */
    static Object search(Req r) {
        String term = URLDecoder.decode(r.p("goods_name"), StandardCharsets.UTF_8).trim().toLowerCase();
        List<Map<String, Object>> l = onSale(g -> {
            Map<String, Object> c = Store.find("categories", "cat_id", String.valueOf(g.get("cat_id")));
            return (g.get("goods_name") + " " + g.get("goods_brief") + " " + (c == null ? "" : c.get("cat_name"))).toLowerCase().contains(term);
        });
        l.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
        if (!term.isEmpty() && r.page() == 1) {
            Map<String, Object> k = Store.find("keywords", "keyword", term);
            if (k == null) {
                Store.table("keywords").add(k = map("keyword", term, "count", "0"));
            }
            k.put("count", str((long) num(k.get("count")) + 1));
        }
        return map("totalpage", str(Math.max(1, (l.size() + PAGE - 1) / PAGE)), "goods", cards(Api.page(l, r.page(), PAGE)));
    }

    /** A themed list, cheapest first, with its first goods as slides. */
    static Object themed(int page, int size, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> l = onSale(filter), head = new ArrayList<>();
        l.sort(Comparator.comparingDouble(Goods::price));
        for (Map<String, Object> g : Api.page(l, 1, 3)) {
            head.add(map("ad_code", "goods_" + g.get("goods_id") + ".jpg", "goods_id", g.get("goods_id")));
        }
        return map("navHeadPic", head, "goodsList", cards(Api.page(l, page, size)));
    }

    static List<Map<String, Object>> comments(String goodsId) {
        return newest(Store.where("comments", "goods_id", goodsId));
    }

    /** A comment with its author. */
    static Map<String, Object> comment(Map<String, Object> c) {
        Map<String, Object> u = Store.find("users", "user_id", String.valueOf(c.get("user_id")));
        String mobile = u == null ? "" : u.get("mobile_phone").toString();
        return map("alias", u == null ? "" : u.get("alias"), "user_name", mobile.replaceAll("(\\d{3})\\d{4}(\\d*)", "$1****$2"),
                "user_picture", u == null ? "" : u.get("user_picture"), "content", c.get("content"), "comment_rank", c.get("comment_rank"));
    }

    /** A shop's mean comment rank over its goods, "0" without comments. */
    static String rank(Map<String, Object> shop) {
        double sum = 0;
        int n = 0;
        for (Map<String, Object> g : Store.where("goods", "shop_id", shop.get("shop_id").toString())) {
            for (Map<String, Object> c : Store.where("comments", "goods_id", g.get("goods_id").toString())) {
                sum += num(c.get("comment_rank"));
                n++;
            }
        }
        return n == 0 ? "0" : String.format("%.1f", sum / n);
    }

    /** The mean price of a shop's goods on sale. */
    static String oneCost(Map<String, Object> shop) {
        List<Map<String, Object>> l = Shop.goodsOf(shop);
        return money(l.stream().mapToDouble(Goods::price).average().orElse(0));
    }

    static boolean collected(String uid, String goodsId) {
        for (Map<String, Object> c : Store.where("collect_goods", "user_id", uid)) {
            if (goodsId.equals(c.get("goods_id"))) {
                return true;
            }
        }
        return false;
    }

    /** The open groups of a goods, ending soonest first: the group's first order, its end and the members it still needs. */
    static List<Map<String, Object>> groups(String goodsId) {
        List<Map<String, Object>> l = new ArrayList<>();
        Map<String, Object> g = Store.find("goods", "goods_id", goodsId);
        for (Map<String, Object> o : Store.where("orders", "status", "grouping")) {
            long end = (long) num(o.get("group_end"));
            int need = g == null ? 0 : (int) num(g.get("group_num")) - members(o.get("order_id").toString());
            if (o.get("order_id").equals(o.get("group_id")) && goodsId.equals(Home.list(o, "goods").get(0).get("goods_id"))
                    && end > Store.now() && need > 0) {
                Map<String, Object> u = Store.find("users", "user_id", o.get("user_id").toString());
                l.add(map("alias", u.get("alias"), "user_picture", u.get("user_picture"), "order_id", o.get("order_id"),
                        "time", str(end), "num", str(need)));
            }
        }
        l.sort(Comparator.comparingDouble(m -> num(m.get("time"))));
        return l;
    }

    static int members(String groupId) {
        int n = 0;
        for (Map<String, Object> o : Store.where("orders", "group_id", groupId)) {
            n += "grouping".equals(o.get("status")) ? 1 : 0;
        }
        return n;
    }

    /** The user's plain cart rows. */
    static List<Map<String, Object>> cart(String uid) {
        List<Map<String, Object>> l = Store.where("cart", "user_id", uid);
        l.removeIf(c -> c.containsKey("rec_type"));
        return l;
    }

    /** The goods' specs in the form its g_version asks: "1" the new one (v2_attrs), else the old one (attr, attr_stock). */
    static void putAttrs(Map<String, Object> m, Map<String, Object> g) {
        List<Map<String, Object>> info = new ArrayList<>(), stock = new ArrayList<>();
        for (Map<String, Object> a : Home.list(g, "attrs")) {
            List<Map<String, Object>> values = new ArrayList<>();
            for (Map<String, Object> v : Home.list(a, "values")) {
                values.add(map("label", v.get("label"), "id", v.get("id"), "price", v.get("price"), "img_flie", v.get("img")));
            }
            info.add(map("name", a.get("name"), "values", values));
        }
        for (Map<String, Object> s : Home.list(g, "stock")) {
            List<Object> ids = Store.list(s, "goods_attr");
            double extra = extra(g, ids);
            stock.add("1".equals(g.get("g_version")) ? map("goods_attr", String.join("|", strings(ids)), "product_number", s.get("product_number"),
                    "combine_price", money(num(g.get("group_buying")) + extra), "combine_price_alone", money(num(g.get("shop_price")) + extra))
                    : map("goods_attr", ids, "product_number", s.get("product_number")));
        }
        if ("1".equals(g.get("g_version"))) {
            m.put("g_version", "1");
            m.put("v2_attrs", map("attr_info", info, "attr_stock", stock));
        } else {
            m.put("attr", info);
            m.put("attr_stock", stock);
        }
    }

    static List<String> strings(List<Object> l) {
        List<String> s = new ArrayList<>();
        l.forEach(x -> s.add(x.toString()));
        return s;
    }

    /** The spec option of a goods with this id, or null. */
    static Map<String, Object> option(Map<String, Object> g, Object id) {
        for (Map<String, Object> a : Home.list(g, "attrs")) {
            for (Map<String, Object> v : Home.list(a, "values")) {
                if (v.get("id").equals(id)) {
                    Map<String, Object> o = new LinkedHashMap<>(v);
                    o.put("attr", a.get("name"));
                    return o;
                }
            }
        }
        return null;
    }

    /** What the chosen options add to the price. */
    static double extra(Map<String, Object> g, List<Object> spec) {
        double d = 0;
        for (Object id : spec) {
            d += num(option(g, id).get("price"));
        }
        return d;
    }

    /** The spec ids the app sends ("a,b" or "a|b"), checked: one option of each of the goods' specs. */
    static List<Object> spec(Map<String, Object> g, String spec) throws Reply {
        List<Object> ids = new ArrayList<>(), names = new ArrayList<>();
        for (String id : spec.split("[,|]")) {
            Map<String, Object> o = id.isEmpty() ? null : option(g, id);
            if (o == null && !id.isEmpty() || o != null && names.contains(o.get("attr"))) {
                throw Reply.fail("商品规格有误");
            }
            if (o != null) {
                ids.add(id);
                names.add(o.get("attr"));
            }
        }
        for (Map<String, Object> a : Home.list(g, "attrs")) {
            if (!names.contains(a.get("name"))) {
                throw Reply.fail("请选择" + a.get("name"));
            }
        }
        return ids;
    }

    /** The stock of a goods in this spec: its row of the stock, or the goods' own number when it has no specs. */
    static long stock(Map<String, Object> g, List<Object> spec) {
        for (Map<String, Object> s : Home.list(g, "stock")) {
            if (Store.list(s, "goods_attr").containsAll(spec) && spec.containsAll(Store.list(s, "goods_attr"))) {
                return (long) num(s.get("product_number"));
            }
        }
        return Home.list(g, "stock").isEmpty() ? (long) num(g.get("goods_number")) : 0;
    }

    /** The quantity asked, checked against the stock of the spec and the goods' limit per order. */
    static long quantity(Map<String, Object> g, List<Object> spec, long n) throws Reply {
        long limit = (long) num(g.get("single_limit"));
        if (n < 1) {
            throw Reply.fail("请输入购买数量");
        }
        if (n > stock(g, spec)) {
            throw Reply.fail("库存不足");
        }
        if (limit > 0 && n > limit) {
            throw Reply.fail("每单限购" + limit + "件");
        }
        return n;
    }

    static Object addToCart(Req r) throws Reply {
        String uid = r.uid();
        Map<String, Object> g = goods(r.p("goods_id"));
        List<Object> spec = spec(g, r.p("spec"));
        for (Map<String, Object> c : cart(uid)) {
            if (g.get("goods_id").equals(c.get("goods_id")) && Store.list(c, "spec").equals(spec)) {
                c.put("goods_number", str(quantity(g, spec, (long) num(c.get("goods_number")) + (long) num(r.p("goods_number")))));
                return "已加入购物车";
            }
        }
        Store.insert("cart", "rec_id", map("user_id", uid, "goods_id", g.get("goods_id"), "spec", spec,
                "goods_number", str(quantity(g, spec, (long) num(r.p("goods_number")))), "add_time", str(Store.now())));
        return "已加入购物车";
    }

    /**
     * Buy now (rec_type "buy") or a group buy ("group", joining group pin_u when given): the
     * checkout's one line, and what the checkout screens show of it (Checkout.flow, serviceFlow).
     */
    static Object checkout(Req r, String recType) throws Reply {
        Map<String, Object> u = r.user();
        Map<String, Object> g = goods(r.p("goods_id"));
        if (recType.equals("group") && !"1".equals(g.get("group_status"))) {
            throw Reply.fail("该商品暂无拼团");
        }
        Map<String, Object> row = Checkout.addRow(u, g, r.p("spec"), (int) num(r.p("goods_number")), recType);
        if (r.has("pin_u")) {
            row.put("pin_u", r.p("pin_u"));
        }
        return "4".equals(g.get("goodstype")) ? Checkout.serviceFlow(u, row) : Checkout.flow(u, List.of(row));
    }

    /** The detail of a goods (TuanGoodDetailActivity) or a service (ServiceDetailActivity). */
    static Object detail(Req r) throws Reply {
        Map<String, Object> u = r.userOrNull();
        Map<String, Object> g = goods(r.p("goods_id"));
        String id = g.get("goods_id").toString();
        Map<String, Object> shop = Store.find("shops", "shop_id", g.get("shop_id").toString());
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> msg = pick(g, "goods_id", "goods_name", "goods_brief", "goods_thumb", "goods_img", "shop_price", "market_price",
                "group_buying", "group_status", "goods_number", "single_limit", "is_official_platform", "goods_desc");
        msg.put("xiangou_num", g.get("single_limit"));
        msg.put("sales_volume", g.get("sales"));
        putAttrs(msg, g);
        m.put("goodsmsg", msg);
        List<Map<String, Object>> gallery = new ArrayList<>();
        Store.list(g, "gallery").forEach(img -> gallery.add(map("img_url", img)));
        m.put("goodslbt", gallery);
        Map<String, Object> info = pick(shop, "shop_id", "shop_name", "shop_address", "lat", "lng");
        info.put("shop_logo", shop.get("logo"));
        info.put("mobile", shop.get("phone"));
        info.put("allgoods_num", str(Shop.goodsOf(shop).size()));
        m.put("shopInfo", map("shopInfo", info));
        List<Map<String, Object>> groups = groups(id);
        int people = 0;
        for (Map<String, Object> o : groups) {
            people += members(o.get("order_id").toString());
        }
        m.put("groupdetail", map("ordernum", str(people)));
        m.put("num", Api.page(groups, 1, GROUPS));
        m.put("textimg", map("goods_desc", g.get("goods_desc"), "goods_shipai", "<p>商家：" + shop.get("shop_name") + "</p><p>地址："
                + shop.get("shop_address") + "</p><p>电话：" + shop.get("phone") + "</p>"));
        List<Map<String, Object>> comments = comments(id), items = new ArrayList<>();
        double score = 0;
        for (Map<String, Object> c : comments) {
            score += num(c.get("comment_rank")) / comments.size();
        }
        for (Map<String, Object> c : Api.page(comments, 1, 2)) {
            Map<String, Object> item = comment(c);
            item.put("commentstar", c.get("comment_rank"));
            item.put("add_time", c.get("add_time"));
            putIf(item, "comment_img", c.get("img"));
            items.add(item);
        }
        m.put("goodscomment", map("commentnum", str(comments.size()), "score", String.format("%.1f", score), "items", items));
        List<Map<String, Object>> recommend = onSale(x -> g.get("goodstype").equals(x.get("goodstype")) && !x.equals(g));
        recommend.sort(Comparator.comparingDouble(x -> -num(x.get("sales"))));
        List<Map<String, Object>> cards = new ArrayList<>();
        for (Map<String, Object> x : Api.page(recommend, 1, 6)) {
            Map<String, Object> card = Home.card(x);
            card.put("ypnum", x.get("sales"));
            cards.add(card);
        }
        m.put("recommend", cards);
        m.put("ifcollection", String.valueOf(u != null && collected(u.get("user_id").toString(), id)));
        m.put("goodsCommission", g.get("commission"));
        if (u != null) {
            m.put("isMarketer", u.get("is_marketer"));
        }
        long n = 0;
        for (Map<String, Object> c : u == null ? new ArrayList<Map<String, Object>>() : cart(u.get("user_id").toString())) {
            n += (long) num(c.get("goods_number"));
        }
        m.put("cart_num", str(n));
        return m;
    }
}
