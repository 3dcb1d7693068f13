package stubserver;

import com.valtavex.user.util.Des;
import com.valtavex.user.util.JsonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Test side of the checkout: the stub server's rows and its calls. */
public final class Checkouts {
    private Checkouts() {
    }

    public static Map<String, Object> row(String table, String key, String value) {
        return Store.find(table, key, value);
    }

    public static List<Map<String, Object>> rows(String table, String key, String value) {
        return Store.where(table, key, value);
    }

    /** Posts a call as the app does and gives the reply's msg (JSON text), failing on another state. */
    public static String call(String params) {
        try {
            Request request = new Request.Builder().url("http://127.0.0.1:" + StubServer.defaultPort() + StubServer.API_PATH)
                    .post(new FormBody.Builder().add("params", Des.encrypt(params)).build()).build();
            Map<String, Object> reply = JsonUtil.Json2Map(new OkHttpClient().newCall(request).execute().body().string());
            if (!"success".equals(reply.get("state"))) {
                throw new AssertionError(params + " → " + reply);
            }
            return reply.get("msg").toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
