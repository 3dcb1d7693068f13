package stubserver;

import java.util.List;
import java.util.Map;

/** Test side of the marketer calls: the SMS codes the server sent, and its rows. */
public final class PioneerData {
    private PioneerData() {
    }

    /** The code last sent for tp to mobile (null when none). */
    public static String code(String tp, String mobile) {
        return Store.codes.get(tp + ":" + mobile);
    }

    public static List<Map<String, Object>> rows(String table, String key, String value) {
        return Store.where(table, key, value);
    }
}
