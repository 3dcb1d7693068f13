package stubserver;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.money;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/**
 * Orders after checkout: the goods and service order lists and details, cancel, receipt, service
 * vouchers and their QR codes, returns and refunds, reviews. An order of the shared "orders" table
 * carries a status word; the screens read it as a code (status()). Optional fields read here:
 * group_id (the order id that opened the group of a group buy), group_end (when that group closes),
 * invoice_no and shipping_name (a shipped parcel), vouchers (a paid service order's codes, made on
 * first read).
 */
final class Orders {
    static final int PAGE = 10;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private Orders() {
    }

    static void register() {
        Api.on("grouporderlist", Orders::list);
        Api.on("ordercancel", Orders::cancel);
        Api.on("affirmreceived", Orders::received);
        Api.on("allorderdetail", Orders::goodsDetail);
        Api.on("severorderdetail", Orders::serviceDetail);
        Api.on("grouporderdetail", Orders::tuanDetail);
        Api.on("serviceMainOrderQrCode", Orders::mainQrCode);
        Api.on("severorderewm", Orders::auditCodes);
        Api.on("orderreturn", Orders::returnForm);
        Api.on("returnsubmit", Orders::returnSubmit);
        Api.on("returnadvance", Orders::returnProgress);
        Api.on("returnorder", Orders::returnWithdraw);
        Api.on("ordercomment", Orders::comment);
        Api.on("ordercommentimg", Orders::commentImage);
        Api.on("commentlist", Orders::comments);
        Merchants.register();
    }

    static String time(Object stamp) {
        return TIME.format(Instant.ofEpochSecond((long) num(stamp)));
    }

    static boolean service(Map<String, Object> o) {
        return "4".equals(o.get("goods_type"));
    }

    /** The app's status code (allstatus) and text (all_ststus) of an order. */
    static String[] status(Map<String, Object> o) {
        switch (String.valueOf(o.get("status"))) {
            case "unpaid":
                return new String[]{"1", "待付款"};
            case "cancelled":
                return new String[]{"2", "已取消"};
            case "grouping":
                return new String[]{"5", "拼单中"};
            case "toship":
                return new String[]{"4", "待发货"};
            case "shipped":
                return new String[]{"10", "待收货"};
            case "unconsumed":
                return pending(o).isEmpty() ? new String[]{"16", "待使用"} : new String[]{"13", "退款中"};
            case "tocomment":
                return new String[]{service(o) ? "17" : "11", "待评价"};
            default:
                return new String[]{"3", "已完成"};
        }
    }

    /** The status words of each list tab: goods tabs 0-5, service tabs 0-4 (0 is all). */
    static final String[] GOODS_TABS = {null, "unpaid", "grouping", "toship", "shipped", "tocomment"};
    static final String[] SERVICE_TABS = {null, "unpaid", "grouping", "unconsumed", "tocomment"};

    /** The user's own order, or an error. */
    static Map<String, Object> own(Req r) throws Reply {
        String uid = r.uid();
        Map<String, Object> o = Store.find("orders", "order_id", r.p("order_id"));
        if (o == null || !uid.equals(o.get("user_id"))) {
            throw Reply.fail("订单不存在");
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> lines(Map<String, Object> o) {
        Object l = o.get("goods");
        return l instanceof List ? (List<Map<String, Object>>) l : new ArrayList<>();
    }

    /** A goods line's rec_id: its own, else the order id and its place. */
    static String recId(Map<String, Object> o, int i) {
        Object rec = lines(o).get(i).get("rec_id");
        return rec != null ? rec.toString() : Api.str((long) num(o.get("order_id")) * 100 + i + 1);
    }

    static Map<String, Object> goods(Map<String, Object> line) {
        Map<String, Object> g = Store.find("goods", "goods_id", String.valueOf(line.get("goods_id")));
        return g == null ? new LinkedHashMap<>() : g;
    }

    static Map<String, Object> shop(Map<String, Object> o) {
        Map<String, Object> s = Store.find("shops", "shop_id", String.valueOf(o.get("shop_id")));
        return s == null ? new LinkedHashMap<>() : s;
    }

    static long count(Map<String, Object> o) {
        long n = 0;
        for (Map<String, Object> line : lines(o)) {
            n += (long) num(line.get("goods_number"));
        }
        return n;
    }

    static boolean paid(Map<String, Object> o) {
        return !"unpaid".equals(o.get("status")) && !"cancelled".equals(o.get("status"));
    }

    /** The delivery address: the order's own copy, else its address row. */
    static Map<String, Object> address(Map<String, Object> o) {
        if (o.containsKey("consignee")) {
            return o;
        }
        return Store.find("addresses", "address_id", String.valueOf(o.get("address_id")));
    }

    /** The paid orders of the order's group, opening order first; empty when it is no group buy. */
    static List<Map<String, Object>> group(Map<String, Object> o) {
        List<Map<String, Object>> l = new ArrayList<>();
        String gid = String.valueOf(o.getOrDefault("group_id", ""));
        if (gid.isEmpty()) {
            return l;
        }
        for (Map<String, Object> m : Store.where("orders", "group_id", gid)) {
            if (paid(m)) {
                l.add(m);
            }
        }
        l.sort(Comparator.comparing((Map<String, Object> m) -> !gid.equals(m.get("order_id"))).thenComparingDouble(m -> num(m.get("add_time"))));
        return l;
    }

    /** Adds the group block of a group buy: leader, other members, size and end time. */
    static void groupInfo(Map<String, Object> o, Map<String, Object> reply, Map<String, Object> info) {
        if (String.valueOf(o.getOrDefault("group_id", "")).isEmpty()) {
            return;
        }
        Map<String, Object> opener = Store.find("orders", "order_id", o.get("group_id").toString());
        List<Map<String, Object>> members = group(o);
        List<Map<String, Object>> pinyou = new ArrayList<>();
        for (Map<String, Object> m : members) {
            if (m != opener) {
                pinyou.add(pick(Store.find("users", "user_id", m.get("user_id").toString()), "user_picture"));
            }
        }
        Map<String, Object> first = opener == null ? o : opener;
        reply.put("pzuser", pick(Store.find("users", "user_id", first.get("user_id").toString()), "user_picture"));
        reply.put("pinyou", pinyou);
        if (first.containsKey("group_end")) {
            reply.put("data_pay_time", first.get("group_end"));
        }
        info.put("people", goods(lines(o).get(0)).getOrDefault("group_num", "2"));
    }

    /** Balance and online parts of what was paid. */
    static void payment(Map<String, Object> o, Map<String, Object> m) {
        m.put("balance", money(num(o.get("surplus"))));
        m.put("online_pay", money(num(o.get("money_paid"))));
        m.put("online_pay_desc", "+在线支付￥" + money(num(o.get("money_paid"))));
    }

    /** grouporderlist: goods_type 1 or 3 with a status tab, 10 a page; without goods_type the old list of group orders. */
    static Object list(Req r) throws Reply {
        String uid = r.uid();
        List<Map<String, Object>> mine = new ArrayList<>(Store.where("orders", "user_id", uid));
        mine.sort(Comparator.comparingDouble((Map<String, Object> o) -> -num(o.get("add_time"))).thenComparingDouble(o -> -num(o.get("order_id"))));
        if (!r.params.containsKey("goods_type")) {
            List<Map<String, Object>> l = new ArrayList<>();
            for (Map<String, Object> o : mine) {
                if (!String.valueOf(o.getOrDefault("group_id", "")).isEmpty()) {
                    Map<String, Object> line = lines(o).get(0), s = shop(o);
                    l.add(map("order_id", o.get("order_id"), "goods_name", line.get("goods_name"), "goods_price", line.get("goods_price"),
                            "goods_img", goods(line).getOrDefault("goods_thumb", ""), "ordergroustatus", status(o)[1],
                            "shop_name", s.getOrDefault("shop_name", ""), "shop_logo", s.getOrDefault("logo", ""), "ru_id", o.get("shop_id")));
                }
            }
            return Api.page(l, r.page(), PAGE);
        }
        boolean service = "3".equals(r.p("goods_type"));
        String[] tabs = service ? SERVICE_TABS : GOODS_TABS;
        int tab = (int) num(r.p("status"));
        if (tab < 0 || tab >= tabs.length) {
            throw Reply.fail("参数错误");
        }
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> o : mine) {
            if ((service ? "4" : "1").equals(o.get("goods_type")) && (tabs[tab] == null || tabs[tab].equals(o.get("status")))) {
                l.add(o);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> o : Api.page(l, r.page(), PAGE)) {
            String[] st = status(o);
            Map<String, Object> m = map("order_id", o.get("order_id"), "order_sn", o.get("order_sn"), "order_time", time(o.get("add_time")),
                    "goods_amount", o.get("goods_amount"), "user_name", shop(o).getOrDefault("shop_name", ""),
                    "order_goods_num", Api.str(count(o)), "all_ststus", st[1], "allstatus", st[0], "mold", "1");
            if (!service) {
                m.put("shipping_code", o.getOrDefault("shipping_name", ""));
                m.put("invoice_no", o.getOrDefault("invoice_no", ""));
            }
            List<Map<String, Object>> goods = new ArrayList<>();
            for (Map<String, Object> line : lines(o)) {
                Map<String, Object> g = map("goods_id", line.get("goods_id"), "goods_name", line.get("goods_name"),
                        "goods_price", line.get("goods_price"), "goods_thumb", goods(line).getOrDefault("goods_thumb", ""));
                if (!String.valueOf(line.getOrDefault("goods_attr", "")).isEmpty()) {
                    g.put("goods_attr", line.get("goods_attr"));
                }
                goods.add(g);
            }
            m.put("order_goods", goods);
            rows.add(m);
        }
        return map("totalpage", Api.str((l.size() + PAGE - 1) / PAGE), "list", rows);
    }

    /** ordercancel: an unpaid order is cancelled. */
    static Object cancel(Req r) throws Reply {
        Map<String, Object> o = own(r);
        if (!"unpaid".equals(o.get("status"))) {
            throw Reply.fail("该订单不能取消");
        }
        o.put("status", "cancelled");
        return "成功取消订单";
    }

    /** affirmreceived: a shipped order is received and waits for its review. */
    static Object received(Req r) throws Reply {
        Map<String, Object> o = own(r);
        if (!"shipped".equals(o.get("status"))) {
            throw Reply.fail("该订单不能确认收货");
        }
        o.put("status", "tocomment");
        o.put("receive_time", Api.str(Store.now()));
        return "确认收货成功";
    }

    /** allorderdetail: a goods order with its lines, address, shop, amounts and group. */
    static Object goodsDetail(Req r) throws Reply {
        Map<String, Object> o = own(r);
        Map<String, Object> s = shop(o), reply = new LinkedHashMap<>();
        List<Map<String, Object>> lines = new ArrayList<>();
        for (int i = 0; i < lines(o).size(); i++) {
            Map<String, Object> line = lines(o).get(i), g = goods(line);
            String rec = recId(o, i);
            lines.add(map("rec_id", rec, "return_state", active(o, rec) == null ? "0" : "1",
                    "goods_img", g.getOrDefault("goods_thumb", ""), "goods_name", line.get("goods_name"), "goods_price", line.get("goods_price"),
                    "shop_price", line.get("goods_price"), "market_price", g.getOrDefault("market_price", line.get("goods_price")),
                    "goods_attr", line.getOrDefault("goods_attr", ""), "goods_number", line.get("goods_number")));
        }
        String[] st = status(o);
        Map<String, Object> m = map("order_goods", lines, "is_official_platform", s.getOrDefault("is_official_platform", "0"),
                "goods_id", lines(o).isEmpty() ? "" : lines(o).get(0).get("goods_id"),
                "goods_type", String.valueOf(o.getOrDefault("group_id", "")).isEmpty() ? "1" : "3",
                "shipping_name", o.getOrDefault("shipping_name", ""), "invoice_no", o.getOrDefault("invoice_no", ""),
                "sellerid", o.get("shop_id"), "logo_thumb", s.getOrDefault("logo", ""), "shop_name", s.getOrDefault("shop_name", ""),
                "order_sn", o.get("order_sn"), "add_time", time(o.get("add_time")), "all_ststus", st[1], "allstatus", st[0],
                "goods_amount", o.get("goods_amount"), "order_amount", money(num(o.get("goods_amount")) + num(o.get("shipping_fee"))));
        Map<String, Object> a = address(o);
        if (a != null) {
            m.put("consignee", a.get("consignee"));
            m.put("mobile", a.get("mobile"));
            m.put("region", a.get("province") + " " + a.get("city") + " " + a.get("district"));
            m.put("address", a.get("address"));
        }
        payment(o, m);
        groupInfo(o, reply, m);
        reply.put("order", m);
        return reply;
    }

    /** A paid service order's vouchers, one a unit: status 1 unused, 2 used; return_status 0 none, 1 asked, 2 refunded. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> vouchers(Map<String, Object> o) {
        if (!service(o) || !paid(o) || "grouping".equals(o.get("status"))) {
            return new ArrayList<>();
        }
        if (!(o.get("vouchers") instanceof List)) {
            List<Map<String, Object>> v = new ArrayList<>();
            boolean used = !"unconsumed".equals(o.get("status"));
            for (long i = 1; i <= count(o); i++) {
                v.add(map("vouchers_num", o.get("order_sn") + String.format("%02d", i), "status", used ? "2" : "1", "return_status", "0"));
            }
            o.put("vouchers", v);
        }
        return (List<Map<String, Object>>) o.get("vouchers");
    }

    static List<Map<String, Object>> unused(Map<String, Object> o) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> v : vouchers(o)) {
            if ("1".equals(v.get("status")) && "0".equals(v.get("return_status"))) {
                l.add(v);
            }
        }
        return l;
    }

    static String qr(Object code) {
        return "data/qrcode/" + code + ".png";
    }

    /** severorderdetail: a service order with its shop, service, vouchers, amounts and group. */
    static Object serviceDetail(Req r) throws Reply {
        Map<String, Object> o = own(r);
        Map<String, Object> s = shop(o), line = lines(o).get(0), g = goods(line), reply = new LinkedHashMap<>();
        reply.put("ordergoodsshop", map("address", s.getOrDefault("shop_address", ""), "lat", s.getOrDefault("lat", "0"),
                "lng", s.getOrDefault("lng", "0"), "shop_name", s.getOrDefault("shop_name", ""), "logo_thumb", s.getOrDefault("logo", ""),
                "mobile", s.getOrDefault("phone", "")));
        reply.put("ordergoodsmsg", map("goods_id", line.get("goods_id"), "sellerid", o.get("shop_id"), "rec_id", recId(o, 0),
                "goods_name", line.get("goods_name"), "goods_number", line.get("goods_number"), "goods_brief", g.getOrDefault("goods_brief", ""),
                "goods_price", line.get("goods_price"), "goods_img", g.getOrDefault("goods_img", "")));
        List<Map<String, Object>> volume = new ArrayList<>();
        for (Map<String, Object> v : vouchers(o)) {
            Map<String, Object> m = pick(v, "vouchers_num", "status", "return_status");
            m.put("vouchers_code", qr(v.get("vouchers_num")));
            m.put("order_id", o.get("order_id"));
            volume.add(m);
        }
        reply.put("volume", volume);
        reply.put("godosnumber", g.getOrDefault("sales", "0"));
        reply.put("package", g.getOrDefault("goods_desc", ""));
        reply.put("mobile", r.user().get("mobile_phone"));
        String[] st = status(o);
        Map<String, Object> info = map("order_sn", o.get("order_sn"), "all_ststus", st[1], "allstatus", st[0],
                "order_amount", o.get("order_amount"), "goods_amount", o.get("goods_amount"), "order_id", o.get("order_id"));
        groupInfo(o, reply, info);
        reply.put("orderinformation", info);
        payment(o, reply);
        return reply;
    }

    /** grouporderdetail (old screen): the fields that screen can show. */
    static Object tuanDetail(Req r) throws Reply {
        Map<String, Object> o = own(r), line = lines(o).get(0), a = address(o);
        Map<String, Object> m = map("order_id", o.get("order_id"), "goods_name", line.get("goods_name"), "goods_img", goods(line).getOrDefault("goods_img", ""),
                "goods_attr", line.getOrDefault("goods_attr", ""),
                "goods_price", line.get("goods_price"), "shop_price", goods(line).getOrDefault("shop_price", line.get("goods_price")),
                "goods_amount", o.get("goods_amount"), "shipping_fee", o.get("shipping_fee"), "order_amount", o.get("order_amount"),
                "add_time", time(o.get("add_time")), "order_sn", o.get("order_sn"), "ordergroustatus", status(o)[1]);
        if (a != null) {
            m.put("consignee", a.get("consignee"));
            m.put("mobile", a.get("mobile"));
            m.put("address", a.get("province") + " " + a.get("city") + " " + a.get("district") + " " + a.get("address"));
        }
        return m;
    }

    /** serviceMainOrderQrCode: one code for all unused vouchers of a service order. */
    static Object mainQrCode(Req r) throws Reply {
        Map<String, Object> o = Store.find("orders", "order_sn", r.p("order_sn"));
        if (o == null || !service(o) || unused(o).isEmpty()) {
            throw Reply.fail("该订单没有可核销的券码");
        }
        return map("orderSn", o.get("order_sn"), "qrCode", qr(o.get("order_sn")));
    }

    /** severorderewm (old screen): the codes of an order's unused vouchers, as full image addresses. */
    static Object auditCodes(Req r) throws Reply {
        Map<String, Object> o = own(r);
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> v : unused(o)) {
            l.add(map("code", r.base() + qr(v.get("vouchers_num")), "sever_name", lines(o).get(0).get("goods_name"),
                    "nuclearsinglesn", v.get("vouchers_num")));
        }
        return l;
    }

    // ---- returns: rows of "returns"; agree_apply 0 waiting, 1 agreed, 2 refused; revoked 1 withdrawn

    static List<Map<String, Object>> returns(Map<String, Object> o) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> ret : Store.where("returns", "order_id", o.get("order_id").toString())) {
            if (!"1".equals(ret.get("revoked"))) {
                l.add(ret);
            }
        }
        return l;
    }

    /** The return of a goods line that is not withdrawn or refused. */
    static Map<String, Object> active(Map<String, Object> o, String rec) {
        for (Map<String, Object> ret : returns(o)) {
            if (rec.equals(ret.get("rec_id")) && !"2".equals(ret.get("agree_apply"))) {
                return ret;
            }
        }
        return null;
    }

    static List<Map<String, Object>> pending(Map<String, Object> o) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> ret : returns(o)) {
            if ("0".equals(ret.get("agree_apply"))) {
                l.add(ret);
            }
        }
        return l;
    }

    static int line(Map<String, Object> o, String rec) throws Reply {
        for (int i = 0; i < lines(o).size(); i++) {
            if (recId(o, i).equals(rec)) {
                return i;
            }
        }
        throw Reply.fail("订单商品不存在");
    }

    /** Whether the order may ask for a return: a paid goods order, or a service order with vouchers to use. */
    static void returnable(Map<String, Object> o) throws Reply {
        boolean ok = service(o) ? "unconsumed".equals(o.get("status"))
                : paid(o) && !"grouping".equals(o.get("status"));
        if (!ok) {
            throw Reply.fail("该订单不能申请售后");
        }
    }

    /** orderreturn: the form of a return: the line, the delivery address and the reasons. */
    static Object returnForm(Req r) throws Reply {
        Map<String, Object> o = own(r);
        returnable(o);
        int i = service(o) ? 0 : line(o, r.p("rec_id"));
        Map<String, Object> line = lines(o).get(i), reply = new LinkedHashMap<>();
        Map<String, Object> ret = service(o) ? null : active(o, recId(o, i));
        if (ret != null) {
            reply.put("returns", pick(ret, "ret_id", "rec_id"));
        }
        reply.put("goods_list", map("goods_thumb", goods(line).getOrDefault("goods_thumb", ""), "goods_name", line.get("goods_name"),
                "goods_attr", line.getOrDefault("goods_attr", ""), "goods_price", line.get("goods_price"), "goods_number", line.get("goods_number")));
        Map<String, Object> a = address(o);
        if (a != null && !service(o)) {
            reply.put("consignee", map("region", "中国 " + a.get("province") + " " + a.get("city") + " " + a.get("district"),
                    "address", a.get("address"), "mobile", a.get("mobile"), "consignee", a.get("consignee")));
        }
        List<Map<String, Object>> causes = new ArrayList<>();
        for (Map<String, Object> c : Store.where("return_causes", "parent_id", "0")) {
            if ((service(o) ? "4" : "1").equals(c.get("goods_type"))) {
                List<Map<String, Object>> reasons = new ArrayList<>();
                for (Map<String, Object> sub : Store.where("return_causes", "parent_id", c.get("cause_id").toString())) {
                    reasons.add(pick(sub, "cause_id", "cause_name"));
                }
                Map<String, Object> m = pick(c, "cause_id", "cause_name");
                m.put("reasons", reasons);
                causes.add(m);
            }
        }
        reply.put("parent_cause", causes);
        return reply;
    }

    /** returnsubmit: asks for (or, with ret_id, changes) the return of a goods line (gtype 1) or of num vouchers (gtype 4). */
    static Object returnSubmit(Req r) throws Reply {
        Map<String, Object> o = own(r);
        returnable(o);
        Map<String, Object> cause = Store.find("return_causes", "cause_id", r.p("parent_id"));
        if (cause == null) {
            throw Reply.fail("请选择退款原因");
        }
        Map<String, Object> ret;
        if (r.has("ret_id")) {
            ret = Store.find("returns", "ret_id", r.p("ret_id"));
            if (ret == null || !o.get("order_id").equals(ret.get("order_id")) || !"0".equals(ret.get("agree_apply"))) {
                throw Reply.fail("售后申请不能修改");
            }
        } else {
            ret = map("order_id", o.get("order_id"), "user_id", o.get("user_id"), "agree_apply", "0", "revoked", "0",
                    "seller_msgs", new ArrayList<>(), "add_time", Api.str(Store.now()));
        }
        double amount;
        if (service(o)) {
            List<Map<String, Object>> unused = unused(o);
            int n = (int) num(r.p("num"));
            if (n < 1 || n > unused.size()) {
                throw Reply.fail("退款数量有误");
            }
            List<Object> codes = new ArrayList<>();
            for (Map<String, Object> v : unused.subList(0, n)) {
                v.put("return_status", "1");
                codes.add(v.get("vouchers_num"));
            }
            ret.put("rec_id", recId(o, 0));
            ret.put("vouchers", codes);
            ret.put("num", Api.str(n));
            amount = num(lines(o).get(0).get("goods_price")) * n;
        } else {
            int i = line(o, r.p("rec_id"));
            if (!r.has("ret_id") && active(o, recId(o, i)) != null) {
                throw Reply.fail("该商品已申请售后");
            }
            if (!r.has("addressee") || !r.has("mobile") || !r.has("province") || !r.has("address")) {
                throw Reply.fail("请填写退货地址");
            }
            ret.put("rec_id", recId(o, i));
            Map<String, Object> line = lines(o).get(i);
            amount = num(line.get("goods_price")) * num(line.get("goods_number"));
            for (String k : new String[]{"province", "city", "district", "address", "addressee", "mobile"}) {
                ret.put(k, r.p(k));
            }
        }
        ret.put("cause_id", cause.get("cause_id"));
        ret.put("return_brief", r.p("return_brief"));
        ret.put("actual_return", money(amount));
        if (!r.has("ret_id")) {
            Store.insert("returns", "ret_id", ret);
        }
        return "退款申请已提交，等待商家处理";
    }

    /** returnadvance: the latest return of an order (of the line rec_id when given) with the seller's replies. */
    static Object returnProgress(Req r) throws Reply {
        Map<String, Object> o = own(r);
        Map<String, Object> ret = null;
        for (Map<String, Object> x : returns(o)) {
            if (!r.has("rec_id") || "null".equals(r.p("rec_id")) || r.p("rec_id").equals(x.get("rec_id"))) {
                ret = x;
            }
        }
        if (ret == null) {
            throw Reply.fail("没有售后记录");
        }
        Map<String, Object> line = lines(o).get(line(o, ret.get("rec_id").toString()));
        Map<String, Object> cause = Store.find("return_causes", "cause_id", String.valueOf(ret.get("cause_id")));
        String state = ret.get("agree_apply").toString();
        return map("agree_apply", state, "goods_name", line.get("goods_name"), "order_sn", o.get("order_sn"),
                "goods_attr", line.getOrDefault("goods_attr", ""), "actual_return", ret.get("actual_return"),
                "cause_name", cause == null ? "" : cause.get("cause_name"),
                "return_msg", "0".equals(state) ? "退款申请已提交，等待商家处理" : "1".equals(state) ? "商家已同意，退款￥" + ret.get("actual_return") + "将原路退回" : "商家已拒绝退款申请",
                "return_sellermsg", Store.list(ret, "seller_msgs"), "re_revoke", "0".equals(state) ? "0" : "1");
    }

    /** returnorder: withdraws the order's returns that wait for the seller; their vouchers are usable again. */
    static Object returnWithdraw(Req r) throws Reply {
        Map<String, Object> o = own(r);
        List<Map<String, Object>> l = pending(o);
        if (l.isEmpty()) {
            throw Reply.fail("没有可撤销的售后申请");
        }
        for (Map<String, Object> ret : l) {
            ret.put("revoked", "1");
            for (Map<String, Object> v : vouchers(o)) {
                if (Store.list(ret, "vouchers").contains(v.get("vouchers_num"))) {
                    v.put("return_status", "0");
                }
            }
        }
        return "已撤销售后申请";
    }

    /** ordercomment: reviews a goods of an order waiting for its review; the order is then done. */
    static Object comment(Req r) throws Reply {
        Map<String, Object> o = own(r);
        if (!"tocomment".equals(o.get("status"))) {
            throw Reply.fail("该订单不能评价");
        }
        boolean inOrder = false;
        for (Map<String, Object> line : lines(o)) {
            inOrder |= r.p("goods_id").equals(String.valueOf(line.get("goods_id")));
        }
        int score = (int) num(r.p("score"));
        if (!inOrder) {
            throw Reply.fail("商品不在该订单中");
        }
        if (score < 1 || score > 5) {
            throw Reply.fail("请打分");
        }
        if (r.p("content").trim().isEmpty()) {
            throw Reply.fail("请填写评论内容");
        }
        Store.insert("comments", "comment_id", map("user_id", o.get("user_id"), "goods_id", r.p("goods_id"), "order_id", o.get("order_id"),
                "comment_rank", Api.str(score), "content", r.p("content"), "img", "", "seller_reply", "", "add_time", Api.str(Store.now())));
        o.put("status", "done");
        return "评论成功";
    }

    /** ordercommentimg: the picture of the user's review of that order and goods. */
    static Object commentImage(Req r) throws Reply {
        String uid = r.uid();
        Map<String, Object> c = null;
        for (Map<String, Object> x : Store.where("comments", "order_id", r.p("order_id"))) {
            if (uid.equals(x.get("user_id")) && r.p("goods_id").equals(x.get("goods_id"))) {
                c = x;
            }
        }
        if (c == null) {
            throw Reply.fail("请先提交评论");
        }
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(r.p("commentimg_img"));
        } catch (IllegalArgumentException e) {
            throw Reply.fail("图片格式错误");
        }
        if (img.length == 0) {
            throw Reply.fail("图片格式错误");
        }
        String path = "data/comment/" + c.get("comment_id") + ".jpg";
        Store.files.put(path, img);
        c.put("img", path);
        return "图片上传成功";
    }

    /** commentlist: the user's reviews, newest first, 10 a page, each with its shop. */
    static Object comments(Req r) throws Reply {
        Map<String, Object> u = r.user();
        List<Map<String, Object>> mine = new ArrayList<>(Store.where("comments", "user_id", u.get("user_id").toString()));
        mine.sort(Comparator.comparingDouble((Map<String, Object> c) -> -num(c.get("add_time"))).thenComparingDouble(c -> -num(c.get("comment_id"))));
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : Api.page(mine, r.page(), PAGE)) {
            Map<String, Object> g = Store.find("goods", "goods_id", String.valueOf(c.get("goods_id")));
            Map<String, Object> s = g == null ? null : Store.find("shops", "shop_id", String.valueOf(g.get("shop_id")));
            Map<String, Object> m = map("alias", u.get("alias"), "user_picture", u.get("user_picture"), "usercomment", c.get("content"),
                    "comment_rank", c.get("comment_rank"), "add_time", time(c.get("add_time")), "sellercomment", c.getOrDefault("seller_reply", ""));
            if (s != null) {
                m.put("shop_name", s.get("shop_name"));
                m.put("shop_address", s.get("shop_address"));
                m.put("shop_keyword", s.get("shop_keyword"));
                m.put("shop_logo", s.get("logo"));
            }
            l.add(m);
        }
        return l;
    }
}
