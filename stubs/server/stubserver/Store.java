package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The server's state, in memory. Loaded from seed.json: each top-level array is a table of rows
 * (JSON objects), each top-level object a settings block. Scalars are held as strings, as the app
 * reads them. Sessions, SMS codes and uploaded files live beside it.
 */
public final class Store {
    static Map<String, Object> db = new LinkedHashMap<>();
    /** token → user_id */
    static final Map<String, String> sessions = new HashMap<>();
    /** tp + ":" + mobile → SMS code */
    static final Map<String, String> codes = new HashMap<>();
    /** path (without the leading "/") → file bytes, e.g. uploaded avatars */
    static final Map<String, byte[]> files = new HashMap<>();
    static final Random random = new SecureRandom();

    private Store() {
    }

    /** (Re)loads the seed: stubs/server/seed.json under the working directory or the project root. */
    @SuppressWarnings("unchecked")
    static synchronized void load() {
        Path seed = Paths.get("stubs/server/seed.json");
        try {
            if (!Files.exists(seed)) {
                // target/test-classes → project root
                seed = Paths.get(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                        .resolve("../../stubs/server/seed.json").normalize();
            }
            try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
                db = (Map<String, Object>) plain(new Gson().fromJson(in, Object.class));
            }
            // seed-<area>.json beside it: its tables' rows are appended, its blocks added
            try (java.util.stream.Stream<Path> more = Files.list(seed.getParent())) {
                for (Path p : (Iterable<Path>) more.sorted()::iterator) {
                    if (!p.getFileName().toString().matches("seed-.+\\.json")) {
                        continue;
                    }
                    try (Reader in = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                        ((Map<String, Object>) plain(new Gson().fromJson(in, Object.class))).forEach((k, v) -> {
                            if (v instanceof List && db.get(k) instanceof List) {
                                ((List<Object>) db.get(k)).addAll((List<Object>) v);
                            } else {
                                db.put(k, v);
                            }
                        });
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot read " + seed.toAbsolutePath(), e);
        }
        sessions.clear();
        codes.clear();
        files.clear();
    }

    /** Gson's doubles back to the strings the seed means ("3", "12.5"); mutable maps and lists. */
    @SuppressWarnings("unchecked")
    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (v instanceof Double) {
            double d = (Double) v;
            return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
        }
        return v instanceof Boolean ? v.toString() : v;
    }

    /** A table (created empty when the seed has none). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) db.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** A settings block such as "home" or "site". */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(String name) {
        return (Map<String, Object>) db.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** The first row whose key equals value, or null. */
    public static Map<String, Object> find(String table, String key, String value) {
        for (Map<String, Object> row : table(table)) {
            if (value.equals(String.valueOf(row.get(key)))) {
                return row;
            }
        }
        return null;
    }

    /** Every row whose key equals value. */
    public static List<Map<String, Object>> where(String table, String key, String value) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (value.equals(String.valueOf(row.get(key)))) {
                l.add(row);
            }
        }
        return l;
    }

    /** Appends a row with the next id (highest + 1) under idKey, and returns it. */
    public static Map<String, Object> insert(String table, String idKey, Map<String, Object> row) {
        long max = 0;
        for (Map<String, Object> r : table(table)) {
            max = Math.max(max, (long) Api.num(r.get(idKey)));
        }
        row.put(idKey, Long.toString(max + 1));
        table(table).add(row);
        return row;
    }

    /** A row's list value (created empty when absent), e.g. a user's read notices. */
    @SuppressWarnings("unchecked")
    public static List<Object> list(Map<String, Object> row, String key) {
        return (List<Object>) row.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** Now, in Unix seconds, as the app's stamps are. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Unix seconds of the start of today, and of this month. */
    public static long today() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    public static long thisMonth() {
        return LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /** A random hex string of n characters. */
    public static String hex(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) {
            b.append(Integer.toHexString(random.nextInt(16)));
        }
        return b.toString();
    }
}
