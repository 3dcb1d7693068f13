package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/** The start and the home and category tabs: home page, hot goods, category tree, update check, site pages. */
final class Home {
    private Home() {
    }

    static void register() {
        Api.on("Index", "V21MainPage", Home::mainPage);
        Api.on("Index", "getGoodsListByPage", r -> Api.page(hot(), r.page(), pageSize()));
        Api.on("allcategories", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : children("0", r.has("goods_type") ? r.p("goods_type") : "1")) {
                l.add(pick(c, "cat_id", "cat_alias_name", "cat_name"));
            }
            return l;
        });
        Api.on("categories", r -> {
            if (!r.has("parent_id")) {
                throw Reply.fail("参数错误");
            }
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> c : children(r.p("parent_id"), null)) {
                l.add(pick(c, "cat_id", "cat_name", "cat_icon"));
            }
            return l;
        });
        Api.on("androidupdata", Home::version);
        Api.on("androidupdata2", Home::version);
        Api.web("article/index/articledetail", r -> {
            Map<String, Object> a = Store.find("articles", "article_id", r.query.getOrDefault("article_id", ""));
            if (a == null) {
                throw Reply.fail("文章不存在");
            }
            return StubServer.html(a.get("title").toString(), a.get("content").toString());
        });
        Api.web("site/index/lxuser", r -> {
            Map<String, Object> s = Store.obj("site");
            return StubServer.html("联系我们", "<p>" + s.get("name") + "</p><p>客服电话：<a href=\"tel:" + s.get("phone") + "\">"
                    + s.get("phone") + "</a></p><p>服务时间：" + s.get("hours") + "</p><p>邮箱：" + s.get("email")
                    + "</p><p>地址：" + s.get("address") + "</p>");
        });
    }

    static int pageSize() {
        return (int) num(Store.obj("home").get("page_size"));
    }

    /** Sub-categories of a parent, in their order; goodsType null for any. */
    static List<Map<String, Object>> children(String parent, String goodsType) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : Store.where("categories", "parent_id", parent)) {
            if (goodsType == null || goodsType.equals(c.get("goods_type"))) {
                l.add(c);
            }
        }
        l.sort(Comparator.comparingDouble(c -> num(c.get("sort_order"))));
        return l;
    }

    /** The goods fields a goods card shows. */
    static Map<String, Object> card(Map<String, Object> g) {
        return pick(g, "goods_id", "goods_name", "goods_img", "goods_thumb", "shop_price", "market_price", "group_buying",
                "group_status", "commission", "is_official_platform", "goods_brief");
    }

    static boolean onSale(Map<String, Object> g) {
        return "1".equals(g.get("is_on_sale"));
    }

    /** Hot goods on sale, best selling first. */
    static List<Map<String, Object>> hot() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> g : Store.table("goods")) {
            if (onSale(g) && "1".equals(g.get("goodstype")) && "1".equals(g.get("is_hot"))) {
                l.add(g);
            }
        }
        l.sort(Comparator.comparingDouble(g -> -num(g.get("sales"))));
        List<Map<String, Object>> cards = new ArrayList<>();
        l.forEach(g -> cards.add(card(g)));
        return cards;
    }

    static Object mainPage(Req r) {
        Map<String, Object> home = Store.obj("home");
        List<Map<String, Object>> ads = new ArrayList<>();
        for (Map<String, Object> g : Store.table("goods")) {
            if (onSale(g) && "1".equals(g.get("is_best"))) {
                Map<String, Object> ad = card(g);
                ad.put("img_link", g.get("goods_img"));
                ads.add(ad);
            }
        }
        List<Map<String, Object>> carousel = new ArrayList<>();
        for (Map<String, Object> b : list(home, "carousel")) {
            Map<String, Object> g = Store.find("goods", "goods_id", b.get("goods_id").toString());
            if (g != null && onSale(g)) {
                carousel.add(map("img", b.get("img"), "type", g.get("goodstype"), "goods_id", g.get("goods_id")));
            }
        }
        return map("sharesseller", tiles("goods", "1", list(home, "goods_tiles")),
                "shareshop", tiles("service", "4", list(home, "service_tiles")),
                "adlist", ads, "recommendgoods", Api.page(hot(), 1, pageSize()), "carousel", carousel);
    }

    /** A tile row: the top categories of a kind, then the seed's special tiles. */
    static List<Map<String, Object>> tiles(String type, String goodsType, List<Map<String, Object>> specials) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : children("0", goodsType)) {
            l.add(map("name", c.get("cat_name"), "pic", c.get("cat_icon"), "type", type, "alias", "category", "cid", c.get("cat_id")));
        }
        for (Map<String, Object> t : specials) {
            Map<String, Object> m = new LinkedHashMap<>(t);
            m.put("type", type);
            m.putIfAbsent("cid", "");
            l.add(m);
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? new ArrayList<>() : (List<Map<String, Object>>) v;
    }

    /** The current app version; the client compares it with its own. */
    static Object version(Req r) {
        return pick(Store.obj("app"), "version", "oldestversion", "version_name", "download_address", "content");
    }
}
