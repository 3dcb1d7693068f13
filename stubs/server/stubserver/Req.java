package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request as the app sends it: the form fields (or query), and `params` decrypted and split into
 * k=v pairs. Values are taken as they stand: the app does not URL-encode them.
 */
public class Req {
    public final String method, path, host;
    public final Map<String, String> query, form, params = new LinkedHashMap<>();
    public final String route, type;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getPath();
        host = ex.getRequestHeaders().getFirst("Host");
        query = fields(ex.getRequestURI().getRawQuery());
        form = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String enc = form.containsKey("params") ? form.get("params") : query.containsKey("params")
                ? query.get("params") : ex.getRequestHeaders().getFirst("params");
        if (enc != null) {
            String plain = Crypto.decrypt(enc);
            for (String pair : plain == null ? new String[0] : plain.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                } else if (!pair.isEmpty()) {
                    params.put(pair, "");
                }
            }
        }
        route = form.containsKey("route") ? form.get("route") : query.get("route");
        type = params.getOrDefault("type", "");
    }

    static Map<String, String> fields(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A parameter, "" when absent. */
    public String p(String k) {
        String v = params.get(k);
        return v == null ? "" : v;
    }

    public boolean has(String k) {
        return !p(k).isEmpty();
    }

    /** The page asked for, from 1. */
    public int page() {
        return Math.max(1, (int) Api.num(p("page")));
    }

    /** This server's address as the app reaches it, e.g. http://127.0.0.1:8099/ */
    public String base() {
        return "http://" + host + "/";
    }

    /** The logged-in user; a missing or unknown token answers nologin ("40000" on the v2 routes). */
    public Map<String, Object> user() throws Reply {
        Map<String, Object> u = userOrNull();
        if (u == null) {
            throw Reply.nologin(route == null ? "请先登录" : "40000");
        }
        return u;
    }

    /** The logged-in user, null without a token; a token that is not (or no longer) valid answers nologin. */
    public Map<String, Object> userOrNull() throws Reply {
        if (!has("token")) {
            return null;
        }
        String id = Store.sessions.get(p("token"));
        Map<String, Object> u = id == null ? null : Store.find("users", "user_id", id);
        if (u == null) {
            throw Reply.nologin(route == null ? "登录已失效，请重新登录" : "40000");
        }
        return u;
    }

    public String uid() throws Reply {
        return user().get("user_id").toString();
    }
}
