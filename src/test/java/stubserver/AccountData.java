package stubserver;

import java.util.List;
import java.util.Map;

/** Test side of the account and message calls: the server's state as the tests read or set it. */
public final class AccountData {
    private AccountData() {
    }

    /** The SMS code last sent for tp to mobile (the stub prints it instead of sending it). */
    public static String code(String tp, String mobile) {
        return Store.codes.get(tp + ":" + mobile);
    }

    public static Map<String, Object> row(String table, String key, String value) {
        return Store.find(table, key, value);
    }

    public static List<Map<String, Object>> table(String name) {
        return Store.table(name);
    }

    /** A settings block such as "app" (the version the update checks answer). */
    public static Map<String, Object> obj(String name) {
        return Store.obj(name);
    }

    public static byte[] file(String path) {
        return Store.files.get(path);
    }

    public static boolean session(String token) {
        return Store.sessions.containsKey(token);
    }
}
