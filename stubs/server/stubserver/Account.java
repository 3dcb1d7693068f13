/*
 * Plays the backend's account calls against Store: a login maps a random 32-hex token to the user
 * id in Store.sessions and returns both encrypted by Crypto, and every later call finds its user
 * through that token.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Api.map;
import static stubserver.Api.num;
import static stubserver.Api.pick;

/** Login, registration, SMS codes, passwords, mobile, profile, logout, account deletion, and the Mine tab. */
final class Account {
    private Account() {
    }

    static void register() {
        Api.on("loginV2", Account::login);
        Api.on("smscode", Account::smscode);
        Api.on("register", Account::register);
        Api.on("forgetpwd", Account::forgetPwd);
        Api.on("changeloginpwd", Account::changePwd);
        Api.on("changeloginmobile", Account::changeMobile);
        Api.on("getpersonalinfo", Account::info);
        Api.on("edituserinformation", Account::edit);
        Api.on("logout", r -> {
            Store.sessions.remove(r.p("token"));
            return "已退出登录";
        });
        Api.on("cancelaccount", r -> {
            Map<String, Object> u = r.user();
            u.put("cancel_time", Api.str(Store.now()));
            endSessions(u);
            return "注销申请已提交，审核通过后账号将被注销";
        });
        Api.on("registertype", r -> map("content", Store.find("articles", "article_id", "1").get("content")));
        Api.on("UserInfo", "userMainPage", Account::mainPage);
        Api.on("PioneerGift", "feedback", r -> feedback(r, ""));
        Api.on("Report", "feedback", r -> feedback(r, r.p("tp")));
        // WeChat sign-in is an outside service: its confirmation never arrives here.
        Api.web("oauth/appindex/AppLogin", r -> {
            throw Reply.fail("微信登录未确认，请使用手机号登录");
        });
    }

    static Object login(Req r) throws Reply {
        Map<String, Object> u = Store.find("users", "mobile_phone", r.p("user_name"));
        if (u == null) {
            throw Reply.fail("该手机号尚未注册");
        }
        if (!r.p("pwd").equals(u.get("password"))) {
            throw Reply.fail("密码错误");
        }
        String token = Store.hex(32);
        Store.sessions.put(token, u.get("user_id").toString());
        return map("token", Crypto.encrypt(token), "encryptUserID", Crypto.encrypt(u.get("user_id").toString()),
                "isMarketer", u.get("is_marketer"));
    }

    static void endSessions(Map<String, Object> u) {
        Store.sessions.values().removeIf(u.get("user_id")::equals);
    }

    /** Sends (prints) a code for tp to newmobile. */
    static Object smscode(Req r) throws Reply {
        String tp = r.p("tp"), mobile = r.p("newmobile");
        if (!mobile.matches("1\\d{10}")) {
            throw Reply.fail("请输入正确的手机号码");
        }
        Map<String, Object> owner = Store.find("users", "mobile_phone", mobile);
        if (tp.equals("register") && owner != null) {
            throw Reply.fail("该手机号已注册");
        } else if (tp.equals("forget") && owner == null) {
            throw Reply.fail("该手机号尚未注册");
        } else if (tp.equals("replace")) {
            r.user();
            if (owner != null) {
                throw Reply.fail("该手机号已被绑定");
            }
        }
        String code = String.format("%06d", Store.random.nextInt(1000000));
        Store.codes.put(tp + ":" + mobile, code);
        // No SMS leaves this server: the code appears only on its console, where a tester reads it
        // to finish register, forget or replace.
        System.out.println("[SMS] to " + mobile + " (" + tp + "): 验证码 " + code);
        return "验证码已发送";
    }

    /** Checks and uses up the code last sent for tp to mobile. */
    static void checkCode(String tp, String mobile, String code) throws Reply {
        if (code.isEmpty() || !code.equals(Store.codes.get(tp + ":" + mobile))) {
            throw Reply.fail("验证码错误");
        }
        Store.codes.remove(tp + ":" + mobile);
    }

    static Object register(Req r) throws Reply {
        String mobile = r.p("username");
        if (!mobile.matches("1\\d{10}")) {
            throw Reply.fail("请输入正确的手机号码");
        }
        if (Store.find("users", "mobile_phone", mobile) != null) {
            throw Reply.fail("该手机号已注册");
        }
        if (r.p("pwd").length() < 6) {
            throw Reply.fail("密码至少6位");
        }
        checkCode("register", mobile, r.p("vcode"));
        Map<String, Object> u = Store.insert("users", "user_id", map("mobile_phone", mobile, "password", r.p("pwd"),
                "alias", "用户" + mobile.substring(7), "reg_time", Api.str(Store.now()), "parent_id", "0",
                "is_marketer", "0", "marketer_name", "", "balance", "0.00"));
        u.put("user_picture", "data/images/avatar/" + u.get("user_id") + ".png");
        return "注册成功，请登录";
    }

    static Object forgetPwd(Req r) throws Reply {
        Map<String, Object> u = Store.find("users", "mobile_phone", r.p("newmobile"));
        if (u == null) {
            throw Reply.fail("该手机号尚未注册");
        }
        if (r.p("newspwd").length() < 6) {
            throw Reply.fail("密码至少6位");
        }
        if (!r.p("newspwd").equals(r.p("confirmpwd"))) {
            throw Reply.fail("两次输入的密码不一致");
        }
        checkCode("forget", r.p("newmobile"), r.p("mobilecode"));
        u.put("password", r.p("newspwd"));
        endSessions(u);
        return "密码已重置，请登录";
    }

    static Object changePwd(Req r) throws Reply {
        Map<String, Object> u = r.user();
        if (!r.p("oldpwd").equals(u.get("password"))) {
            throw Reply.fail("当前密码错误");
        }
        if (r.p("pwd").length() < 6) {
            throw Reply.fail("密码至少6位");
        }
        u.put("password", r.p("pwd"));
        endSessions(u);
        return "密码修改成功，请重新登录";
    }

    static Object changeMobile(Req r) throws Reply {
        Map<String, Object> u = r.user();
        String mobile = r.p("newmobile");
        if (!mobile.matches("1\\d{10}")) {
            throw Reply.fail("请输入正确的手机号码");
        }
        if (Store.find("users", "mobile_phone", mobile) != null) {
            throw Reply.fail("该手机号已被绑定");
        }
        checkCode("replace", mobile, r.p("mobilecode"));
        u.put("mobile_phone", mobile);
        return "手机号绑定成功";
    }

    static Object info(Req r) throws Reply {
        Map<String, Object> u = r.user();
        Map<String, Object> m = pick(u, "alias", "user_picture", "mobile_phone", "reg_time");
        Map<String, Object> p = Store.find("users", "user_id", String.valueOf(u.get("parent_id")));
        m.put("referrer", p == null ? "无" : p.get("alias"));
        return m;
    }

    /** Sets the nickname (alias) or the avatar (user_picture: Base64 of the image). */
    static Object edit(Req r) throws Reply {
        Map<String, Object> u = r.user();
        if (r.has("user_picture")) {
            byte[] img;
            try {
                img = Base64.getMimeDecoder().decode(r.p("user_picture"));
            } catch (IllegalArgumentException e) {
                throw Reply.fail("图片格式错误");
            }
            String path = "data/images/avatar/" + u.get("user_id") + ".png";
            Store.files.put(path, img);
            u.put("user_picture", path);
        } else if (r.has("alias")) {
            u.put("alias", r.p("alias"));
        } else {
            throw Reply.fail("参数错误");
        }
        return "修改成功";
    }

    /** Feedback or a report (tp "uclient"): the text and a JSON array of Base64 images, as plain form fields. */
    static Object feedback(Req r, String tp) throws Reply {
        String uid = r.uid(), text = r.form.getOrDefault("contDesc", ""), set = r.form.getOrDefault("imgSet", "");
        if (text.trim().isEmpty()) {
            throw Reply.fail("请填写内容");
        }
        List<byte[]> data = new ArrayList<>();
        try {
            for (Object img : set.isEmpty() ? List.of() : StubServer.GSON.fromJson(set, List.class)) {
                data.add(Base64.getMimeDecoder().decode(img.toString()));
            }
        } catch (RuntimeException e) {
            throw Reply.fail("图片格式错误");
        }
        List<Object> imgs = new ArrayList<>();
        Map<String, Object> f = Store.insert("feedbacks", "id", map("user_id", uid, "tp", tp, "content", text,
                "imgs", imgs, "add_time", Api.str(Store.now())));
        for (byte[] img : data) {
            String path = "data/feedback/" + f.get("id") + "_" + imgs.size() + ".jpg";
            Store.files.put(path, img);
            imgs.add(path);
        }
        return "提交成功，感谢您的反馈";
    }

    /** The Mine tab: header, counts and order badges. */
    static Object mainPage(Req r) throws Reply {
        Map<String, Object> u = r.user();
        String uid = u.get("user_id").toString();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userBaseInfo", pick(u, "user_picture", "alias", "mobile_phone"));
        m.put("collect", Api.str(Store.where("collect_goods", "user_id", uid).size() + Store.where("collect_shops", "user_id", uid).size()));
        long cart = 0;
        for (Map<String, Object> c : Store.where("cart", "user_id", uid)) {
            cart += Checkout.inCart(c) ? (long) num(c.get("goods_number")) : 0;
        }
        m.put("cartQty", Api.str(cart));
        m.put("selfComment", Api.str(Store.where("comments", "user_id", uid).size()));
        // the shops' chat messages the user has not read (the 消息 row opens the chat list)
        m.put("unreadMsg", Api.str(Store.where("chats", "user_id", uid).stream().filter(Messages::unread).count()));
        List<Map<String, Object>> orders = Store.where("orders", "user_id", uid);
        m.put("sUnPaid", count(orders, "4", "unpaid"));
        m.put("sGroupBuying", count(orders, "4", "grouping"));
        m.put("sUnConsume", count(orders, "4", "unconsumed"));
        m.put("sUnComment", count(orders, "4", "tocomment"));
        m.put("facePay", Api.str(Store.where("face_orders", "user_id", uid).stream().filter(o -> "0".equals(o.get("pay_status"))).count()));
        m.put("gUnPaid", count(orders, "1", "unpaid"));
        m.put("gGroupBuying", count(orders, "1", "grouping"));
        m.put("gUnfilledOrder", count(orders, "1", "toship"));
        m.put("gHadDeliverred", count(orders, "1", "shipped"));
        m.put("gUnComment", count(orders, "1", "tocomment"));
        return m;
    }

    static String count(List<Map<String, Object>> orders, String goodsType, String status) {
        int n = 0;
        for (Map<String, Object> o : orders) {
            n += goodsType.equals(o.get("goods_type")) && status.equals(o.get("status")) ? 1 : 0;
        }
        return Api.str(n);
    }
}
