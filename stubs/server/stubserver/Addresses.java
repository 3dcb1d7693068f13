/*
 * The region table is the app's own bundled asset, read once from a path relative to the working
 * directory, so the server must be started from the app module's folder or every address add or
 * edit fails.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;

/**
 * Delivery addresses: list, add, edit, delete, default. The app sends region ids of its bundled
 * area list (src/main/assets/address.json), which this server reads as its region table.
 */
final class Addresses {
    static List<Map<String, Object>> regions;

    private Addresses() {
    }

    static void register() {
        Api.on("useraddresslist", Addresses::list);
        Api.on("adduseraddresslist", r -> {
            String uid = r.uid();
            Map<String, Object> a = fill(map("user_id", uid), r);
            a.put("is_default", Store.where("addresses", "user_id", uid).isEmpty() ? "1" : "0");
            return Store.insert("addresses", "address_id", a).get("address_id");
        });
        Api.on("edituseraddresslist", r -> {
            fill(own(r, r.p("address_id")), r);
            return "修改成功";
        });
        Api.on("deluseraddresslist", r -> {
            Map<String, Object> a = own(r, r.p("address_id"));
            Store.table("addresses").remove(a);
            List<Map<String, Object>> left = Store.where("addresses", "user_id", a.get("user_id").toString());
            if ("1".equals(a.get("is_default")) && !left.isEmpty()) {
                left.get(0).put("is_default", "1");
            }
            return "删除成功";
        });
        Api.on("UserInfo", "setDefaultShippingAddr", r -> {
            Map<String, Object> a = own(r, r.p("addrID"));
            for (Map<String, Object> o : Store.where("addresses", "user_id", a.get("user_id").toString())) {
                o.put("is_default", o == a ? "1" : "0");
            }
            return "设置成功";
        });
    }

    /** The user's addresses, the default first. */
    static Object list(Req r) throws Reply {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> a : Store.where("addresses", "user_id", r.uid())) {
            l.add("1".equals(a.get("is_default")) ? 0 : l.size(), new LinkedHashMap<>(a));
        }
        return l;
    }

    static Map<String, Object> own(Req r, String id) throws Reply {
        Map<String, Object> a = Store.find("addresses", "address_id", id);
        if (a == null || !r.uid().equals(a.get("user_id"))) {
            throw Reply.fail("收货地址不存在");
        }
        return a;
    }

    /** Checks the form and writes it into the address, with the names of its region ids. */
    static Map<String, Object> fill(Map<String, Object> a, Req r) throws Reply {
        if (r.p("consignee").isEmpty() || r.p("address").isEmpty()) {
            throw Reply.fail("请填写收货人和详细地址");
        }
        if (!r.p("mobile").matches("1\\d{10}")) {
            throw Reply.fail("电话号码格式不正确");
        }
        Map<String, Object> p = region(regions(), r.p("province"));
        Map<String, Object> c = p == null ? null : region(Home.list(p, "cities"), r.p("city"));
        Map<String, Object> d = c == null ? null : region(Home.list(c, "counties"), r.p("district"));
        if (d == null) {
            throw Reply.fail("地址信息不正确");
        }
        a.putAll(map("consignee", r.p("consignee"), "mobile", r.p("mobile"), "province", p.get("region_name"),
                "city", c.get("region_name"), "district", d.get("region_name"), "address", r.p("address"),
                "provinceid", r.p("province"), "cityid", r.p("city"), "districtid", r.p("district")));
        return a;
    }

    static Map<String, Object> region(List<Map<String, Object>> l, String id) {
        for (Map<String, Object> m : l) {
            if (id.equals(m.get("region_id"))) {
                return m;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static synchronized List<Map<String, Object>> regions() {
        if (regions == null) {
            try (Reader in = Files.newBufferedReader(Paths.get("src/main/assets/address.json"), StandardCharsets.UTF_8)) {
                regions = new Gson().fromJson(in, List.class);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the region list", e);
            }
        }
        return regions;
    }
}
