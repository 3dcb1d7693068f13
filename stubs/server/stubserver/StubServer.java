package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's back-end: a small working server on this machine, at the address
 * of res/values/strings.xml's apiUrl and httpHost. It serves the API (form field `params` =
 * DES-encrypted k=v&k=v, plus `route` for postV2; the update checks as GETs), the web pages under
 * httpHost mobile/index.php?r=..., the plain GETs the notes name, and the images it refers to.
 * State: Store, seeded from stubs/server/seed.json. The calls live in the area classes.
 */
public class StubServer {
    static final String API_PATH = "/api/app.php";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static HttpServer server;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : defaultPort();
        start(port);
        System.out.println("stub server: http://127.0.0.1:" + port + "/ (API " + API_PATH + ")");
    }

    /** Starts the server once per JVM; a second call does nothing. */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        Store.load();
        Home.register();
        Account.register();
        Shop.register();
        Pioneer.register();
        Pay.register();
        Bargain.register();
        Addresses.register();
        Services.register();
        Checkout.register();
        Messages.register();
        Orders.register();
        Goods.register();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", StubServer::serve);
        server.start();
    }

    /** The port of strings.xml's apiUrl (8099 when it cannot be read). */
    static int defaultPort() {
        try {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"apiUrl\">https?://[^:/<]+:(\\d+)").matcher(xml);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        } catch (IOException e) {
            // not run from the project root
        }
        return 8099;
    }

    static void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            if (r.path.equals(API_PATH)) {
                send(ex, 200, "application/json", GSON.toJson(Api.call(r)).getBytes(StandardCharsets.UTF_8));
            } else if (r.path.equals("/mobile/index.php")) {
                page(ex, r);
            } else if (Api.raws.containsKey(r.path)) {
                Map<String, Object> reply = Api.run(Api.raws.get(r.path), r);
                Object body = "success".equals(reply.get("state")) ? reply.get("msg") : reply;
                send(ex, 200, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            } else {
                file(ex, r.path.substring(1));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** mobile/index.php?r=...: a form post answers the reply envelope, a GET the HTML page. */
    static void page(HttpExchange ex, Req r) throws IOException {
        Api.Handler h = Api.pages.get(r.query.getOrDefault("r", ""));
        if (r.method.equals("POST")) {
            Map<String, Object> reply = h == null ? Api.map("state", "error", "msg", "页面不存在") : Api.run(h, r);
            send(ex, 200, "application/json", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> reply = h == null ? null : Api.run(h, r);
        boolean ok = reply != null && "success".equals(reply.get("state"));
        String body = ok ? reply.get("msg").toString()
                : html("提示", "<p>" + (reply == null ? "页面不存在" : reply.get("msg")) + "</p>");
        send(ex, h == null ? 404 : 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain mobile web page. */
    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    /** An uploaded file, or for an image path a plain placeholder in a colour of its own. */
    static void file(HttpExchange ex, String path) throws IOException {
        byte[] b = Store.files.get(path);
        if (b != null || path.matches("(?i).+\\.(png|jpe?g|gif)")) {
            send(ex, 200, "image/png", b != null ? b : png(0x404040 | path.hashCode() & 0xbfbfbf));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A 64×64 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 64; y++) {
                z.write(0);
                for (int x = 0; x < 64; x++) {
                    z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
