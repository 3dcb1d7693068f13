package stubserver;

import java.util.List;
import java.util.Map;

/** Test access to the stub server's state for the shop and local-service tests. */
public final class ShopsState {
    private ShopsState() {
    }

    /** How many rows of a table have key = value. */
    public static int count(String table, String key, String value) {
        return Store.where(table, key, value).size();
    }

    /** The rows of a table with key = value. */
    public static List<Map<String, Object>> rows(String table, String key, String value) {
        return Store.where(table, key, value);
    }

    /** A field of the first row with key = value. */
    public static String get(String table, String key, String value, String field) {
        Map<String, Object> row = Store.find(table, key, value);
        return String.valueOf(row.get(field));
    }
}
