package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Api.map;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/** Messages: platform articles, the 创客 guides / announcements / FAQs, and the chat pages with shops. */
final class Messages {
    static final int PAGE = 10;

    private Messages() {
    }

    static void register() {
        Api.on("articlecom", Messages::articles);
        Api.web("artarticle/index/detail", Messages::article);
        Api.on("PioneerGift", "officialNoviceGuideList", r -> notices(r, "0"));
        Api.on("PioneerGift", "officialAnnouncementList", r -> notices(r, "1"));
        Api.on("PioneerGift", "officialFAQlist", r -> notices(r, "2"));
        Api.on("PioneerGift", "officialNoviceGuideDetail", r -> notice(r, "0", "gID"));
        Api.on("PioneerGift", "officialAnnouncementDetail", r -> notice(r, "1", "aID"));
        Api.on("PioneerGift", "officialFAQcont", r -> notice(r, "2", "fID"));
        Api.web("user/index/getunreadmsg", Messages::inbox);
        Api.web("user/index/chatpage", Messages::chat);
    }

    static String date(Object stamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((long) num(stamp) * 1000));
    }

    static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        rows.sort(Comparator.comparingDouble(a -> -num(a.get("add_time"))));
        return rows;
    }

    /** The platform's articles (cat "notice"), newest first; arnum "1" once the user has opened one. */
    static Object articles(Req r) throws Reply {
        Map<String, Object> u = r.userOrNull();
        List<Object> read = u == null ? List.of() : Store.list(u, "read_articles");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : newestFirst(Store.where("articles", "cat", "notice"))) {
            Map<String, Object> m = pick(a, "article_id", "title", "description");
            m.put("add_time", date(a.get("add_time")));
            m.put("arnum", read.contains(a.get("article_id")) ? "1" : "0");
            rows.add(m);
        }
        return map("totalpage", Api.str((rows.size() + PAGE - 1) / PAGE), "articlenew", Api.page(rows, r.page(), PAGE));
    }

    /** An article page; with a valid token it counts as read by that user. */
    static Object article(Req r) throws Reply {
        Map<String, Object> a = Store.find("articles", "article_id", r.query.getOrDefault("id", ""));
        if (a == null) {
            throw Reply.fail("文章不存在");
        }
        Map<String, Object> u = webUserOrNull(r);
        if (u != null && !Store.list(u, "read_articles").contains(a.get("article_id"))) {
            Store.list(u, "read_articles").add(a.get("article_id"));
        }
        return StubServer.html(a.get("title").toString(), "<p><small>" + date(a.get("add_time")) + "</small></p>" + a.get("content"));
    }

    /** Guides (0), announcements (1) or FAQs (2), newest first; read_stmt "1" once the user has read one. */
    static Object notices(Req r, String type) throws Reply {
        Map<String, Object> u = r.userOrNull();
        List<Object> read = u == null ? List.of() : Store.list(u, "read_notices");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> n : newestFirst(Store.where("notices", "type", type))) {
            Map<String, Object> m = pick(n, "id", "brief_desc", "msg_img");
            m.put("read_stmt", read.contains(n.get("id")) ? "1" : "0");
            rows.add(m);
        }
        return Api.page(rows, r.page(), PAGE);
    }

    static Object notice(Req r, String type, String idKey) throws Reply {
        Map<String, Object> n = Store.find("notices", "id", r.p(idKey));
        if (n == null || !type.equals(n.get("type"))) {
            throw Reply.fail("内容不存在");
        }
        Map<String, Object> u = r.userOrNull();
        if (u != null && !Store.list(u, "read_notices").contains(n.get("id"))) {
            Store.list(u, "read_notices").add(n.get("id"));
        }
        Map<String, Object> m = pick(n, "id", "brief_desc", "content");
        m.put("add_time", date(n.get("add_time")));
        return m;
    }

    /** The user of a page's token query, or null. */
    static Map<String, Object> webUserOrNull(Req r) {
        String id = Store.sessions.get(r.query.getOrDefault("token", ""));
        return id == null ? null : Store.find("users", "user_id", id);
    }

    static Map<String, Object> webUser(Req r) throws Reply {
        Map<String, Object> u = webUserOrNull(r);
        if (u == null) {
            throw Reply.nologin("请先登录");
        }
        return u;
    }

    static String esc(Object s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A shop's chat message the user has not read yet. */
    static boolean unread(Map<String, Object> c) {
        return "shop".equals(c.get("from")) && "0".equals(c.get("is_read"));
    }

    /** My conversations with shops: the latest message of each and how many of the shop's are unread. */
    static Object inbox(Req r) throws Reply {
        Map<String, Object> u = webUser(r);
        Map<String, List<Map<String, Object>>> byShop = new LinkedHashMap<>();
        for (Map<String, Object> c : Store.where("chats", "user_id", u.get("user_id").toString())) {
            byShop.computeIfAbsent(c.get("shop_id").toString(), k -> new ArrayList<>()).add(c);
        }
        List<List<Map<String, Object>>> talks = new ArrayList<>(byShop.values());
        talks.sort(Comparator.comparingDouble(t -> -num(t.get(t.size() - 1).get("add_time"))));
        StringBuilder b = new StringBuilder();
        for (List<Map<String, Object>> t : talks) {
            Map<String, Object> last = t.get(t.size() - 1);
            Map<String, Object> shop = Store.find("shops", "shop_id", last.get("shop_id").toString());
            long unread = t.stream().filter(Messages::unread).count();
            b.append("<p><a href=\"index.php?r=user/index/chatpage&sender=").append(last.get("shop_id"))
                    .append("&usertype=user&token=").append(esc(r.query.get("token"))).append("\"><b>")
                    .append(esc(shop == null ? "店铺" : shop.get("shop_name"))).append("</b></a>")
                    .append(unread > 0 ? " <span>" + unread + "条未读</span>" : "").append("<br>")
                    .append(esc(last.get("content").toString().isEmpty() ? "[图片]" : last.get("content")))
                    .append(" <small>").append(date(last.get("add_time"))).append("</small></p>");
        }
        return StubServer.html("我的消息", b.length() == 0 ? "<p>暂无消息</p>" : b.toString());
    }

    static final Pattern DATA_URL = Pattern.compile("data:image/(\\w+);base64,(.+)", Pattern.DOTALL);

    /** The chat with one shop (sender): GET shows it and marks the shop's messages read; POST sends text and/or a picture. */
    static Object chat(Req r) throws Reply {
        Map<String, Object> u = webUser(r);
        Map<String, Object> shop = Store.find("shops", "shop_id", r.query.getOrDefault("sender", ""));
        if (shop == null) {
            throw Reply.fail("店铺不存在");
        }
        String uid = u.get("user_id").toString(), sid = shop.get("shop_id").toString();
        if (r.method.equals("POST")) {
            String text = r.form.getOrDefault("content", "").trim(), img = r.form.getOrDefault("img", ""), path = "";
            if (text.isEmpty() && img.isEmpty()) {
                throw Reply.fail("请输入消息内容");
            }
            if (!img.isEmpty()) {
                Matcher m = DATA_URL.matcher(img);
                byte[] data;
                try {
                    data = m.matches() ? Base64.getMimeDecoder().decode(m.group(2)) : null;
                } catch (IllegalArgumentException e) {
                    data = null;
                }
                if (data == null) {
                    throw Reply.fail("图片格式错误");
                }
                path = "data/chat/" + Store.hex(16) + "." + m.group(1);
                Store.files.put(path, data);
            }
            Store.insert("chats", "id", map("user_id", uid, "shop_id", sid, "from", "user", "content", text,
                    "img", path, "add_time", Api.str(Store.now()), "is_read", "0"));
            return "发送成功";
        }
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> c : Store.where("chats", "user_id", uid)) {
            if (!sid.equals(c.get("shop_id"))) {
                continue;
            }
            boolean mine = "user".equals(c.get("from"));
            if (!mine) {
                c.put("is_read", "1");
            }
            b.append("<p style=\"text-align:").append(mine ? "right" : "left").append("\"><small>")
                    .append(mine ? "我" : esc(shop.get("shop_name"))).append(" ").append(date(c.get("add_time")))
                    .append("</small><br>").append(esc(c.get("content")))
                    .append(c.get("img").toString().isEmpty() ? "" : "<br><img src=\"/" + c.get("img") + "\" width=\"120\">")
                    .append("</p>");
        }
        b.append("<form id=\"f\"><input name=\"content\" placeholder=\"输入消息\"> <input type=\"file\" name=\"img\" accept=\"image/*\">"
                + " <button>发送</button></form><script>document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "var f=this,file=f.img.files[0];function send(img){var d=new URLSearchParams();d.append('content',f.content.value);"
                + "d.append('img',img);fetch(location.href,{method:'POST',body:d}).then(function(x){return x.json();})"
                + ".then(function(x){if(x.state=='success')location.reload();else alert(x.msg);});}"
                + "if(file){var rd=new FileReader();rd.onload=function(){send(rd.result);};rd.readAsDataURL(file);}else send('');};</script>");
        return StubServer.html(esc(shop.get("shop_name")), b.toString());
    }
}
