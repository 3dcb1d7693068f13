package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The call registry and small helpers for handlers. An area class registers its calls in a static
 * register(): Api.on(type, h) for a plain post, Api.on(route, type, h) for postV2 (route "Index" means
 * "v2/Index/controller/Index"), Api.web(r, h) for a web path mobile/index.php?r=... (GET: the
 * handler returns the HTML; POST: the msg of a reply envelope), Api.raw(path, h)
 * for a plain GET answered with bare JSON. A handler returns the msg of a success reply: a Map (JSON
 * object), a List (JSON array) or a String; other states are thrown as a Reply. Scalars are kept as
 * strings; put an Integer or Boolean into a Map where a screen compares the raw type.
 */
public final class Api {

    public interface Handler {
        Object handle(Req r) throws Reply;
    }

    static final Map<String, Handler> calls = new HashMap<>();
    static final Map<String, Handler> pages = new HashMap<>();
    static final Map<String, Handler> raws = new HashMap<>();

    private Api() {
    }

    public static void on(String type, Handler h) {
        calls.put(type, h);
    }

    public static void on(String route, String type, Handler h) {
        calls.put(route(route) + "|" + type, h);
    }

    public static void web(String r, Handler h) {
        pages.put(r, h);
    }

    public static void raw(String path, Handler h) {
        raws.put(path, h);
    }

    static String route(String route) {
        return route.contains("/") ? route : "v2/Index/controller/" + route;
    }

    /** Runs the API call the request names and gives the reply envelope. */
    static Map<String, Object> call(Req r) {
        Handler h = calls.get(r.route == null ? r.type : route(r.route) + "|" + r.type);
        if (h == null) {
            System.out.println("[stub] no handler for route=" + r.route + " type=" + r.type);
            return map("state", "error", "msg", "未知接口 " + r.type);
        }
        return run(h, r);
    }

    static Map<String, Object> run(Handler h, Req r) {
        try {
            Object msg = h.handle(r);
            return map("state", "success", "msg", msg == null ? "" : msg);
        } catch (Reply e) {
            return map("state", e.state, "msg", e.msg == null ? "" : e.msg);
        }
    }

    /** A JSON object from key, value pairs, in order. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i].toString(), kv[i + 1]);
        }
        return m;
    }

    /** The given keys of a row, "" for a key it lacks. */
    public static Map<String, Object> pick(Map<String, Object> row, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            Object v = row.get(k);
            m.put(k, v == null ? "" : v);
        }
        return m;
    }

    /** Page `page` (from 1) of `size` items. */
    public static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
    }

    /** A stored scalar as a number, 0 when it is empty or not a number. */
    public static double num(Object v) {
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String money(double v) {
        return String.format("%.2f", v);
    }

    public static String str(long v) {
        return Long.toString(v);
    }
}
