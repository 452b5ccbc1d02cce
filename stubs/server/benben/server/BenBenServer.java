// Stands in for BenBen's backend (the PHP endpoints of model/API.kt, the getid service, the media host) and its chat
// socket (socket/WebSocketService.kt): JDK HttpServer + Java-WebSocket server on loopback, all state in memory.
package benben.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;

/** HTTP on port P (REST under /benben, /getid.php, media under /service-pic/ and /image/), chat socket on P+1. */
public class BenBenServer {
    static final String[] FIELDS = {"nick", "face", "sex", "birth", "object", "sexorientation", "city", "height", "weight",
            "smoke", "drink", "pet", "character", "introduction", "label", "relation", "latitude", "longitude", "company",
            "school", "position", "constellation", "education", "child"};
    static final String[] FILTER = {"sex", "age", "label", "city", "object", "height", "child", "drink", "relation",
            "sexorientation", "smoke", "constellation", "pet", "education", "character"};
    static final String[][] TYPES = {{"想找人聊天", "随便聊聊，说说今天的事"}, {"想看电影", "一起去看一场电影"}, {"想去旅行", "说走就走的旅行"},
            {"想吃火锅", "约个火锅"}, {"想运动", "跑步、健身、打球"}, {"想听歌", "分享喜欢的歌"}};
    static final String[][] CITIES = {{"北京市", "北京市"}, {"上海市", "上海市"}, {"浙江省", "杭州市", "宁波市", "温州市"},
            {"广东省", "广州市", "深圳市", "珠海市"}, {"江苏省", "南京市", "苏州市", "无锡市"}, {"四川省", "成都市", "绵阳市"}};
    static final String[][] INTEREST = {{"运动", "跑步", "游泳", "健身", "篮球", "羽毛球"}, {"音乐", "流行", "摇滚", "民谣", "古典"},
            {"美食", "火锅", "烧烤", "甜点", "日料"}, {"旅行", "自驾", "露营", "徒步"}, {"影视", "电影", "综艺", "动漫"}};
    static final String[][] QUESTIONS = {{"周末你最喜欢做什么？", "1", "宅在家", "出去玩", "运动", "学习"},
            {"你更喜欢猫还是狗？", "1", "猫", "狗", "都喜欢", "都不喜欢"}, {"理想的约会地点是？", "2", "电影院", "咖啡馆", "公园", "餐厅"},
            {"你能接受异地恋吗？", "1", "能", "不能", "看情况"}, {"你最看重另一半的什么？", "2", "性格", "外貌", "三观", "能力"}};
    /** pid, site, title, subtitle, price, orgprice, ad, months or cards */
    static final Object[][] PRODUCTS = {{10, "member", "1个月会员", "畅享高级筛选", "30", "", "", 1},
            {11, "member", "3个月会员", "畅享高级筛选", "78", "90", "热门", 3}, {12, "member", "12个月会员", "畅享高级筛选", "198", "360", "超值", 12},
            {20, "home page show", "1张热度卡", "同城频道展示30分钟", "6", "", "", 1},
            {21, "home page show", "5张热度卡", "同城频道展示30分钟", "25", "30", "热门", 5},
            {22, "home page show", "10张热度卡", "同城频道展示30分钟", "45", "60", "超值", 10}};
    static final int PAGE = 10, THINK_PAGE = 8;

    public final String url;
    public final int port;
    final HttpServer http;
    final Chat chat;
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final SecureRandom rnd = new SecureRandom();
    final Map<String, User> byPhone = new HashMap<>(), sessions = new HashMap<>();
    final Map<Integer, User> byUid = new LinkedHashMap<>();
    final Map<String, String[]> codes = new HashMap<>();           // key -> {code, expiry}
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Set<Integer>> kisses = new HashMap<>();
    final List<Think> thinks = new ArrayList<>();
    final Map<String, Object[]> orders = new HashMap<>();          // tradeno -> {uid, pid, ptype}
    final List<String> feedback = new ArrayList<>();
    long seq = 1000;
    int nextUid = 10001;

    static class User {
        int uid, owner; String phone, token = "", lastDay = ""; boolean banned, oper;
        Map<String, String> f = new HashMap<>(), filter = new HashMap<>(), push = new HashMap<>();
        List<Map<String, Object>> pic = new ArrayList<>();
        Think think;
        Set<Integer> love = new LinkedHashSet<>(), black = new LinkedHashSet<>(), zg = new HashSet<>(), reporters = new HashSet<>();
        List<long[]> visits = new ArrayList<>(), zgBy = new ArrayList<>(), heat = new ArrayList<>();
        String site = "允许", fperm = "允许", show = "允许";
        long vipUntil, heatUntil, firstToday; int cards, pubs; String pubDay = "";
        List<String> queue = new ArrayList<>();
        String s(String k) { String v = f.get(k); return v == null ? "" : v; }
        boolean vip() { return vipUntil > System.currentTimeMillis(); }
    }

    static class Think {
        int id; User u; String title, note; long created; Set<Integer> seen = new HashSet<>();
    }

    static class Up { String name, fn; byte[] data; Up(String n, String f, byte[] d) { name = n; fn = f; data = d; } }

    static class Req {
        HttpExchange ex; Map<String, String> p = new HashMap<>(); List<Up> files = new ArrayList<>(); User me;
        String p(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        int i(String k) { try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { return 0; } }
    }

    BenBenServer(HttpServer http, int port) throws Exception {
        this.http = http;
        this.port = port;
        this.url = "http://127.0.0.1:" + port;
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "benben-http"); t.setDaemon(true); return t; }));
        files.put("face/wwh.png", png(0x9e9e9e, 0));
        for (int i = 0; i < TYPES.length; i++) {
            files.put("icon/" + i + ".png", png(0xff5a7d, i + 1));
            files.put("icon/" + i + "_black.png", png(0x333333, i + 1));
            files.put("icon/" + i + "_grey.png", png(0xbbbbbb, i + 1));
        }
        // the test number 19900000000 gets no SMS request from the app: its code is made once per run
        sendCode("19900000000", "19900000000", false);
        codes.get("19900000000")[1] = String.valueOf(Long.MAX_VALUE);
        chat = new Chat(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1));
    }

    /** Starts both servers; port 0 picks a free pair (HTTP port P, socket P+1). */
    public static BenBenServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (int tries = 0; ; tries++) {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            int p = h.getAddress().getPort();
            try (ServerSocket probe = new ServerSocket(p + 1, 1, InetAddress.getLoopbackAddress())) {
                probe.close();
            } catch (IOException e) {
                h.stop(0);
                if (port != 0 || tries > 20) throw e;
                continue;
            }
            BenBenServer s = new BenBenServer(h, p);
            h.start();
            s.chat.setReuseAddr(true);
            s.chat.start();
            if (!s.chat.started.await(10, TimeUnit.SECONDS)) throw new IOException("socket did not start");
            log("listening on " + s.url + " (socket ws://127.0.0.1:" + (p + 1) + ")");
            return s;
        }
    }

    public void stop() {
        http.stop(0);
        try { chat.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The pending SMS code for a phone (the same one printed to the log), or null. */
    public synchronized String code(String phone) { String[] c = codes.get(phone); return c == null ? null : c[0]; }

    /** Makes the account of operPhone an operator owning the accounts of the other phones (creating them if new). */
    public synchronized void operator(String operPhone, String... accountPhones) {
        User o = user(operPhone);
        o.oper = true;
        for (String a : accountPhones) user(a).owner = o.uid;
    }

    public static void main(String[] args) throws Exception {
        BenBenServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.url);
        System.out.flush();
        Thread.currentThread().join();
    }

    static void log(String s) { System.out.println("[benben-server] " + s); System.out.flush(); }

    // ---------------------------------------------------------------- HTTP
    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/service-pic/") || path.startsWith("/image/")) {
                byte[] d;
                synchronized (this) { d = files.get(path.substring(path.indexOf('/', 1) + 1)); }
                if (d == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, mime(path), d);
                return;
            }
            Req r = parse(ex);
            Object out;
            synchronized (this) {
                String cookie = ex.getRequestHeaders().getFirst("Cookie");
                Matcher m = cookie == null ? null : Pattern.compile("PHPSESSID=([0-9a-f]+)").matcher(cookie);
                if (m != null && m.find()) r.me = sessions.get(m.group(1));
                if (r.me != null && !byUid.containsKey(r.me.uid)) r.me = null;
                out = route(path, r);
                log(ex.getRequestMethod() + " " + path + " " + r.p.keySet() + (r.files.isEmpty() ? "" : " files=" + r.files.size())
                        + (r.me == null ? "" : " uid=" + r.me.uid));
            }
            if (out == null) send(ex, 404, "text/plain", "not found".getBytes());
            else if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        ex.close();
    }

    static String mime(String p) {
        p = p.toLowerCase();
        return p.endsWith(".png") ? "image/png" : p.endsWith(".mp4") ? "video/mp4" : p.endsWith(".mp3") ? "audio/mpeg"
                : p.endsWith(".gif") ? "image/gif" : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
    }

    Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) { byte[] b = new byte[8192]; for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n); }
        byte[] body = bo.toByteArray();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, r.p);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            if (bm.find()) multipart(body, bm.group(1), r);
        } else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.p);
        return r;
    }

    static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    static void multipart(byte[] body, String boundary, Req r) {
        byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(body, d, 0);
        while (i >= 0) {
            int s = i + d.length;
            if (s + 1 >= body.length || (body[s] == '-' && body[s + 1] == '-')) break;
            int he = indexOf(body, crlf2, s);
            if (he < 0) break;
            String head = new String(body, s + 2, Math.max(0, he - s - 2), StandardCharsets.UTF_8);
            int next = indexOf(body, d, he + 4);
            if (next < 0) break;
            byte[] val = Arrays.copyOfRange(body, he + 4, Math.max(he + 4, next - 2));
            Matcher n = Pattern.compile("; *name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            String name = n.find() ? n.group(1) : "";
            if (fn.find()) r.files.add(new Up(name, fn.group(1), val));
            else r.p.put(name, new String(val, StandardCharsets.UTF_8));
            i = next;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    String newId() { return Long.toString(System.currentTimeMillis(), 36) + (++seq); }

    JsonObject json(Object o) { return gson.toJsonTree(o).getAsJsonObject(); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    Map<String, Object> res(String stat, String msg, Object... kv) { Map<String, Object> m = map("stat", stat, "msg", msg); m.putAll(map(kv)); return m; }

    Map<String, Object> ok(String msg, Object... kv) { return res("ok", msg, kv); }

    Object route(String path, Req r) throws Exception {
        if (path.equals("/getid.php")) return ok("", "id", newId());
        if (!path.startsWith("/benben/") || !path.endsWith(".php")) return null;
        String ep = path.substring(8, path.length() - 4);
        switch (ep) {
            case "yzm": return sendCode(r.p("m"), r.p("m"), true);
            case "smslogin": return login(r, true);
            case "alogin": return login(r, false);
            case "checkversion": return ok("当前已是最新版本", "ver", "当前已是最新版本");
            case "getcity": return ok("", "list", cities());
            case "umengtoken": case "huaweitoken": case "vivotoken": case "oppotoken":
                if (r.me != null) r.me.push.put(ep, r.p("token"));
                return ok("");
            case "pubhelp": case "pubback":
                String fp = r.files.isEmpty() ? "" : store("help", r.files.get(0));
                feedback.add(ep + "\t" + (r.me == null ? 0 : r.me.uid) + "\t" + r.p("t") + "\t" + fp);
                log("feedback " + feedback.get(feedback.size() - 1));
                return ok(ep.equals("pubhelp") ? "已提交，我们会尽快联系你" : "感谢你的反馈");
            case "invite": return page("奔奔 · 邀请", "<p>" + esc(r.me == null ? "你的好友" : r.me.s("nick")) + " 邀请你来奔奔分享想法。</p>");
        }
        if (r.me == null) return res("-1", "请先登录");
        User me = r.me;
        switch (ep) {
            case "setuserprofile": {
                if (r.p("nick").isEmpty() || !(r.p("sex").equals("男") || r.p("sex").equals("女"))) return res("-1", "请完善资料");
                me.f.put("sex", r.p("sex"));
                me.f.put("nick", r.p("nick"));
                me.f.put("birth", r.p("birth"));
                if (!r.files.isEmpty()) me.f.put("face", store("face", r.files.get(0)));
                return ok("保存成功", "userinfor", info(me, me));
            }
            case "modify": {
                String k = r.p("k");
                if (k.equals("face")) {
                    if (r.files.isEmpty()) return res("-1", "请选择头像");
                    me.f.put("face", store("face", r.files.get(0)));
                } else if (Arrays.asList(FIELDS).contains(k) && !k.equals("face")) {
                    if (k.equals("nick") && r.p("v").isEmpty()) return res("-1", "昵称不能为空");
                    me.f.put(k, r.p("v"));
                } else return res("-1", "参数错误");
                return ok("修改成功", "userinfor", info(me, me));
            }
            case "modifyset":
                for (int i = 1; i <= 3; i++)
                    if (Arrays.asList("position", "company", "school").contains(r.p("k" + i))) me.f.put(r.p("k" + i), r.p("v" + i));
                return ok("修改成功", "userinfor", info(me, me));
            case "addpic": {
                if (r.files.isEmpty()) return res("-1", "请选择文件");
                if (r.files.size() == 2 && video(r.files.get(0))) {
                    me.pic.add(media("02", store("pic", r.files.get(1)), store("pic", r.files.get(0))));
                } else for (Up u : r.files) { String p = store("pic", u); me.pic.add(media("01", p, p)); }
                return ok("上传成功", "userinfor", info(me, me));
            }
            case "delpic": {
                List<String> ids = Arrays.asList(r.p("d").split(","));
                me.pic.removeIf(m -> ids.contains(m.get("id")));
                return ok("删除成功", "userinfor", info(me, me));
            }
            case "getcartoon": {
                if (r.files.isEmpty()) return res("-1", "请选择照片");
                String p = store("ai", new Up("", "cartoon.jpg", cartoon(r.files.get(0).data)));
                me.f.put("face", p);
                return ok("AI头像制作成功", "face", url + "/image/" + p, "img", "");
            }
            case "kisspic": {
                if (find(r.p("id")) == null) return res("-1", "图片不存在");
                kisses.computeIfAbsent(r.p("id"), k -> new LinkedHashSet<>()).add(me.uid);
                return ok("亲亲成功");
            }
            case "getkisslist": {
                Map<String, Object> pic = find(r.p("id"));
                if (pic == null) return res("-1", "图片不存在");
                List<Object> ul = new ArrayList<>();
                Set<Integer> ks = kisses.getOrDefault(r.p("id"), Collections.emptySet());
                for (Integer u : ks) if (byUid.containsKey(u)) ul.add(info(byUid.get(u), me));
                return ok("", "infor", map("picinfor", pic, "kisscount", ks.size(), "kisslist", page(ul, r.i("b"))));
            }
            case "getuserpermit": return ok("", "permit", map("site", me.site, "showprofile", me.show, "filter", me.fperm));
            case "usersitepermit": me.site = allow(r.p("d")); return ok("设置成功");
            case "userfilterpermit": me.fperm = allow(r.p("d")); return ok("设置成功");
            case "usershowpermit": me.show = allow(r.p("d")); return ok("设置成功");
            case "getrecomuser": {
                List<User> l = others(me);
                l.sort((a, b) -> a.heatUntil > System.currentTimeMillis() != b.heatUntil > System.currentTimeMillis()
                        ? (a.heatUntil > System.currentTimeMillis() ? -1 : 1) : b.uid - a.uid);
                return ok("", "list", infos(l, me, r.i("b")));
            }
            case "getfilter": {
                Map<String, Object> f = map();
                for (String k : FILTER) f.put(k, me.filter.getOrDefault(k, k.equals("sex") ? "都可以" : ""));
                return ok("", "filter", f, "adv", me.vip());
            }
            case "setfilter": {
                boolean adv = false;
                for (String k : FILTER) {
                    boolean basic = k.equals("sex") || k.equals("age") || k.equals("label");
                    if (basic || me.vip()) me.filter.put(k, r.p(k));
                    else if (!r.p(k).isEmpty()) adv = true;
                }
                return ok(adv ? "高级筛选需开通会员，已保存基础条件" : "设置成功");
            }
            case "getfilteruser": {
                List<User> l = new ArrayList<>();
                for (User u : others(me)) if (u.fperm.equals("允许") && matches(u, me.filter)) l.add(u);
                return ok("", "list", infos(l, me, r.i("b")));
            }
            case "getuserspace": {
                User u = byUid.get(r.i("u"));
                if (u == null) return res("-1", "用户不存在");
                if (u != me) { u.visits.removeIf(v -> v[0] == me.uid); u.visits.add(0, new long[]{me.uid, System.currentTimeMillis()}); }
                return ok("", "userinfor", info(u, me));
            }
            case "getuserlist": {
                List<Object> l = new ArrayList<>();
                for (String id : r.p("ul").split(",")) {
                    User u = byUid.get(num(id));
                    if (u != null) l.add(info(u, me));
                }
                return ok("", "list", l);
            }
            case "love": case "dellove": {
                User u = byUid.get(r.i("u"));
                if (u == null || u == me) return res("-1", "用户不存在");
                boolean add = ep.equals("love");
                if (add) me.love.add(u.uid); else me.love.remove(u.uid);
                chat.presence(me);
                return ok(add ? "关注成功" : "已取消关注");
            }
            case "zhanguang": {
                User u = byUid.get(r.i("u"));
                if (u == null || u == me) return res("-1", "用户不存在");
                if (!u.vip()) return res("-1", "只能沾光会员用户");
                if (!me.zg.add(u.uid)) return res("-1", "你已经沾过光了");
                u.zgBy.add(0, new long[]{me.uid, System.currentTimeMillis()});
                return ok("沾光成功");
            }
            case "zhanguanglist": return ok("", "list", visitors(me.zgBy, me, 0, Integer.MAX_VALUE));
            case "visitlist": return ok("", "list", visitors(me.visits, me, r.i("b"), PAGE));
            case "addblack": case "addblackandreport": {
                User u = byUid.get(r.i("u"));
                if (u == null || u == me) return res("-1", "用户不存在");
                me.black.add(u.uid);
                me.love.remove(u.uid);
                if (ep.equals("addblackandreport")) {
                    feedback.add("report\t" + me.uid + "\t" + u.uid + "\t" + r.p("t"));
                    u.reporters.add(me.uid);
                    if (u.reporters.size() >= 3) u.banned = true;
                    return ok("举报成功");
                }
                return ok("已拉黑");
            }
            case "blacklist": {
                List<User> l = new ArrayList<>();
                for (Integer id : me.black) if (byUid.containsKey(id)) l.add(byUid.get(id));
                return ok("", "black", infos(l, me, r.i("b")));
            }
            case "delblack": me.black.remove(r.i("u")); return ok("已移出黑名单");
            case "getallthink": {
                List<Object> groups = new ArrayList<>();
                List<Think> odd = current(me, t -> !isType(t));
                if (!odd.isEmpty()) groups.add(group("无厘头想法", "", odd, me));
                for (int i = 0; i < TYPES.length; i++) {
                    String title = TYPES[i][0];
                    List<Think> l = current(me, t -> isType(t) && t.title.equals(title));
                    if (!l.isEmpty()) groups.add(group(title, url + "/image/icon/" + i + ".png", l, me));
                }
                return ok("", "list", groups);
            }
            case "getexplore": {
                Map<String, List<Think>> byCity = new LinkedHashMap<>();
                for (Think t : current(me, t -> true)) byCity.computeIfAbsent(cityOf(t.u), k -> new ArrayList<>()).add(t);
                List<Object> groups = new ArrayList<>();
                for (Map.Entry<String, List<Think>> e : byCity.entrySet()) groups.add(group(e.getKey(), "", e.getValue(), me));
                return ok("", "list", groups);
            }
            case "getthinkbytype": case "getthinkbyexplore": {
                String g = ep.equals("getthinkbytype") ? r.p("think") : r.p("t");
                List<Think> l = current(me, t -> ep.equals("getthinkbytype") ? (g.equals("无厘头想法") ? !isType(t) : t.title.equals(g)) : cityOf(t.u).equals(g));
                int b = Math.max(0, r.i("b"));
                List<Object> out = new ArrayList<>();
                for (int i = b; i < Math.min(l.size(), b + THINK_PAGE); i++) out.add(tmap(l.get(i), me, true));
                return ok("", "list", out, "more", b + THINK_PAGE < l.size());
            }
            case "getthinktype": {
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < TYPES.length; i++) {
                    String ic = url + "/image/icon/" + i;
                    l.add(map("title", TYPES[i][0], "content", TYPES[i][1], "icon", ic + ".png", "icon_black", ic + "_black.png",
                            "icon_grey", ic + "_grey.png", "probability", 100 / TYPES.length));
                }
                return ok("", "think", l);
            }
            case "getmythink": return ok("", "think", me.think == null ? "" : me.think.title);
            case "pubthink": {
                if (r.p("think").isEmpty()) return res("-1", "想法不能为空");
                String day = day(System.currentTimeMillis());
                if (!day.equals(me.pubDay)) { me.pubDay = day; me.pubs = 0; }
                if (me.pubs >= 10) return res("-1", "今天发布的想法太多了，明天再来吧");
                me.pubs++;
                Think t = new Think();
                t.id = (int) ++seq;
                t.u = me;
                t.title = r.p("think");
                t.note = r.p("note");
                t.created = System.currentTimeMillis();
                thinks.add(t);
                me.think = t;
                return ok("发布成功", "record", tmap(t, me, true));
            }
            case "getquestion": {
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < QUESTIONS.length; i++) l.add(question(i));
                return ok("", "question", l);
            }
            case "askother": {
                User u = byUid.get(r.i("u"));
                if (u == null || u == me) return res("-1", "用户不存在");
                if (u.black.contains(me.uid)) return res("-1", "对方暂时无法接收你的提问");
                JsonArray ql = new JsonArray();
                for (String id : r.p("ids").split(",")) { int i = num(id) - 1; if (i >= 0 && i < QUESTIONS.length) ql.add(gson.toJsonTree(question(i))); }
                if (ql.size() == 0 || ql.size() > 3) return res("-1", "请选择1到3个问题");
                chat.deliver(u, json(map("type", "message", "act", "bquestion", "range", "private", "id", newId(), "from", String.valueOf(me.uid),
                        "to", u.uid, "created", System.currentTimeMillis(), "qlist", ql, "data", map(), "from_userinfor", chat.userinfor(me))));
                return ok("提问已发送");
            }
            case "callforidea": {
                if (!r.p("t").isEmpty()) feedback.add("idea\t" + me.uid + "\t" + r.p("t"));
                StringBuilder sb = new StringBuilder("<p>" + esc(me.s("nick")) + "，你希望奔奔增加什么想法？</p><ul>");
                for (String[] t : TYPES) sb.append("<li>").append(t[0]).append("</li>");
                for (String fb : feedback) if (fb.startsWith("idea\t")) sb.append("<li>").append(esc(fb.split("\t", 3)[2])).append("</li>");
                return page("集思广益", sb.append("</ul><form method='post'><input name='t'><button>提交</button></form>").toString());
            }
            case "uploadmedia": {
                if (r.files.isEmpty()) return res("-1", "请选择文件");
                List<Object> att = new ArrayList<>();
                for (Up u : r.files) att.add(map("file", store("chat", u), "extra", u.fn.toLowerCase().endsWith(".mp3") ? mp3Seconds(u.data) : r.p("e")));
                return ok("", "att", att);
            }
            case "getai": {
                User u = byUid.get(r.i("u"));
                if (u == null) return res("-1", "用户不存在");
                String label = u.s("label").split("\\^")[0];
                // without TA's idea to ask about, the asker's newest photo or video is offered to be shown to TA
                Map<String, Object> m = u.think == null && !me.pic.isEmpty() ? me.pic.get(me.pic.size() - 1) : null;
                if (m != null) return ok("", "infor", "02".equals(m.get("type"))
                        ? map("note", "给TA看看你的视频吧", "type", "video", "pic", url + "/image/" + m.get("thum"), "video", url + "/image/" + m.get("org"))
                        : map("note", "给TA看看你的照片吧", "type", "pic", "pic", url + "/image/" + m.get("org"), "video", ""));
                return ok("", "infor", map("note", u.think != null ? "TA" + u.think.title + "，问问TA吧" : !label.isEmpty() ? "TA喜欢" + label
                        + "，聊聊这个吧" : "和" + u.s("nick") + "打个招呼吧", "type", "txt", "pic", "", "video", ""));
            }
            case "getrealuserlist": case "getbuyuserlist": {
                if (!me.oper) return res("-1", "没有权限");
                List<User> l = new ArrayList<>();
                for (User u : byUid.values()) if (u.owner == 0 && !u.oper && (ep.equals("getrealuserlist") || u.vip())) l.add(u);
                return ok("", "list", infos(l, me, r.i("b")));
            }
            case "getuserbynick": {
                List<User> l = new ArrayList<>();
                for (User u : byUid.values()) if (!r.p("n").isEmpty() && u.s("nick").contains(r.p("n"))) l.add(u);
                return ok("", "list", infos(l, me, 0));
            }
            case "getoperuserlist": {
                if (!me.oper || r.i("u") != me.uid) return res("-1", "没有权限");
                List<Object> l = new ArrayList<>();
                for (User u : byUid.values()) if (u.owner == me.uid) l.add(info(u, me));
                return ok("", "list", l);
            }
            case "getmemberinfor": return ok("", "member", me.vip() ? day(me.vipUntil) : "", "right", me.vip() ? "2" : "0");
            case "getproduct": {
                List<Object> l = new ArrayList<>();
                for (Object[] p : PRODUCTS) if (p[1].equals(r.p("site"))) l.add(product(p));
                return ok("", "list", l);
            }
            case "createorder": {
                Object[] p = null;
                for (Object[] x : PRODUCTS) if (String.valueOf(x[0]).equals(r.p("pid"))) p = x;
                if (p == null) return res("-1", "商品不存在");
                String trade = "BB" + System.currentTimeMillis() + (++seq);
                orders.put(trade, new Object[]{me.uid, p[0], r.p("ptype")});
                String nonce = hex(8), ts = String.valueOf(System.currentTimeMillis() / 1000);
                // WeChat Pay signs the app-pay request as the upper-case MD5 of all six fields
                // (appid, noncestr, package, partnerid, prepayid and timestamp), sorted by name
                // and followed by the merchant key; this sign covers only prepayid, noncestr and
                // timestamp and uses no key. Alipay's order string also needs charset, sign_type,
                // sign, timestamp and version, and this one has none of them, so neither payment
                // service would accept these values.
                Map<String, Object> o = r.p("ptype").equals("wx") ? map("appid", "wxbenbenlocal", "partnerid", "1000000001", "prepayid", "wx" + trade,
                        "package", "Sign=WXPay", "noncestr", nonce, "timestamp", ts, "sign", md5("prepayid=wx" + trade + "&noncestr=" + nonce
                        + "&timestamp=" + ts).toUpperCase(), "tradeno", trade)
                        : map("orderstring", "app_id=benbenlocal&biz_content=" + URLEncoder.encode("{\"out_trade_no\":\"" + trade
                        + "\",\"total_amount\":\"" + p[4] + "\",\"subject\":\"" + p[2] + "\"}", "UTF-8") + "&method=alipay.trade.app.pay");
                log("order " + trade + " uid=" + me.uid + " pid=" + p[0] + " " + r.p("ptype"));
                return ok("", "order", o);
            }
            case "aliorderquerynew": return res("-1", "订单未支付");
            case "wxorderquerynew": return res("-1", orders.containsKey(r.p("tradeno")) ? "订单未支付" : "订单不存在");
            case "cardpay": return res("-1", r.p("cn").isEmpty() ? "请输入卡号" : "卡号无效或已被使用", "member", "");
            case "getpopularity": {
                List<Object> l = new ArrayList<>();
                long now = System.currentTimeMillis(), d = 86400000L;
                for (int i = 3; i >= 0; i--) {
                    String dd = day(now - i * d);
                    int visits = 0;
                    boolean hot = false;
                    for (long[] v : me.visits) if (day(v[1]).equals(dd)) visits++;
                    for (long[] h : me.heat) if (day(h[0]).equals(dd) || day(h[1]).equals(dd)) hot = true;
                    l.add(map("date", dd, "pop", hot || visits >= 3 ? "high" : "low"));
                }
                return ok("", "infor", l);
            }
            case "getpopulartimes": return ok("", "popular", me.cards, "timeleft", (int) Math.max(0, (me.heatUntil - System.currentTimeMillis() + 59999) / 60000));
            case "usepopular": {
                int n = r.i("n");
                if (n <= 0) return res("-1", "参数错误");
                if (n > me.cards) return res("-1", "热度卡不足");
                me.cards -= n;
                long from = Math.max(System.currentTimeMillis(), me.heatUntil);
                me.heatUntil = from + n * 1800000L;
                me.heat.add(new long[]{from, me.heatUntil});
                return ok("使用成功");
            }
            case "changemobilecode": {
                if (r.p("t").equals("old") && !r.p("m").equals(me.phone)) return res("-1", "原手机号不正确");
                if (r.p("t").equals("new") && byPhone.containsKey(r.p("m"))) return res("-1", "该手机号已注册");
                return sendCode(r.p("t") + ":" + r.p("m"), r.p("m"), false);
            }
            case "changemobile": {
                if (!r.p("om").equals(me.phone) || !check("old:" + r.p("om"), r.p("ov"))) return res("-1", "原手机验证码错误");
                if (byPhone.containsKey(r.p("nm")) || !check("new:" + r.p("nm"), r.p("nv"))) return res("-1", "新手机验证码错误");
                codes.remove("old:" + r.p("om"));
                codes.remove("new:" + r.p("nm"));
                byPhone.remove(me.phone);
                me.phone = r.p("nm");
                byPhone.put(me.phone, me);
                return ok("修改成功，请重新登录");
            }
            case "disuser": {
                byUid.remove(me.uid);
                byPhone.remove(me.phone);
                sessions.values().removeIf(u -> u == me);
                thinks.removeIf(t -> t.u == me);
                chat.drop(me);
                log("account " + me.uid + " deleted");
                return ok("账号已注销");
            }
            case "getyoung": {
                int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                return ok("", "todaytime", (int) ((System.currentTimeMillis() - me.firstToday) / 1000), "bantime", h >= 22 || h < 6);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts
    User user(String phone) {
        User u = byPhone.get(phone);
        if (u == null) {
            u = new User();
            u.uid = nextUid++;
            u.phone = phone;
            u.f.put("face", "face/wwh.png");
            byPhone.put(phone, u);
            byUid.put(u.uid, u);
            log("new account uid=" + u.uid + " phone=" + phone);
        }
        return u;
    }

    Object sendCode(String key, String phone, boolean login) {
        if (!phone.matches("1\\d{10}")) return res("-1", "手机号格式不正确");
        if (login && byPhone.containsKey(phone) && byPhone.get(phone).banned) return res("-1", "你被封号了");
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(key, new String[]{code, String.valueOf(System.currentTimeMillis() + 600000)});
        // No SMS is sent from here: the six-digit code goes only to the log and to code(), and it
        // stays valid for 600000 ms, which is ten minutes.
        log("SMS code for " + key + ": " + code);
        return ok("验证码已发送");
    }

    boolean check(String key, String code) {
        String[] c = codes.get(key);
        return c != null && c[0].equals(code) && Long.parseLong(c[1]) > System.currentTimeMillis();
    }

    Object login(Req r, boolean sms) {
        String m = r.p("m");
        User u = byPhone.get(m);
        if (sms) {
            if (!check(m, r.p("v"))) return res("-1", "验证码错误");
            if (!m.equals("19900000000")) codes.remove(m);
            u = user(m);
            if (!u.banned) u.token = hex(16);
            if (!r.p("longitude").isEmpty()) { u.f.put("longitude", r.p("longitude")); u.f.put("latitude", r.p("latitude")); }
        } else if (u == null || u.token.isEmpty() || !u.token.equals(r.p("t"))) return res("-1", "登录已失效，请重新登录");
        if (u.banned) return res("-1", "你被封号了");
        String sid = hex(16);
        sessions.put(sid, u);
        r.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        String today = day(System.currentTimeMillis());
        boolean first = !today.equals(u.lastDay);
        if (first) { u.lastDay = today; u.firstToday = System.currentTimeMillis(); }
        List<Object> in = new ArrayList<>(), th = new ArrayList<>();
        for (String[] i : INTEREST) in.add(map("title", i[0], "list", Arrays.asList(i).subList(1, i.length)));
        if (u.think != null) th.add(tmap(u.think, u, false));
        return ok("登录成功", "token", u.token, "userinfor", info(u, u), "think", th, "interest", in,
                "objectlist", Arrays.asList("想聊天", "寻找一段长期关系", "想约会"), "todayfirst", first ? "first" : "");
    }

    // ---------------------------------------------------------------- shapes
    Map<String, Object> info(User u, User viewer) {
        boolean self = u == viewer, hide = !self && u.show.equals("不允许");
        Map<String, Object> m = map("uid", u.uid);
        for (String k : FIELDS) m.put(k, hide && !"nick face sex birth object".contains(k) ? "" : u.s(k));
        if (!self && u.site.equals("不允许")) { m.put("city", ""); m.put("latitude", ""); m.put("longitude", ""); }
        m.put("age", age(u.s("birth")));
        if (u.think != null) m.put("think", tmap(u.think, viewer, false));
        int lovers = 0;
        for (User x : byUid.values()) if (x.love.contains(u.uid)) lovers++;
        m.putAll(map("pic", hide ? new ArrayList<>() : u.pic, "vip", u.vip(), "zhanguang", !self && u.vip() && !viewer.zg.contains(u.uid),
                "myzhanguang", viewer.zg.contains(u.uid), "loveit", viewer.love.contains(u.uid), "lovercount", lovers, "showprofile", !hide,
                "newprofile", false, "newthink", u.think != null && System.currentTimeMillis() - u.think.created < 86400000L));
        return m;
    }

    Map<String, Object> tmap(Think t, User viewer, boolean withUser) {
        Map<String, Object> m = map("id", t.id, "uid", String.valueOf(t.u.uid), "think", t.title, "note", t.note, "read", t.seen.contains(viewer.uid),
                "created", t.created, "newpub", System.currentTimeMillis() - t.created < 86400000L, "media", t.u.pic);
        if (withUser) m.put("userinfor", info(t.u, viewer));
        return m;
    }

    Map<String, Object> group(String title, String icon, List<Think> l, User viewer) {
        List<Object> ul = new ArrayList<>();
        for (int i = 0; i < Math.min(THINK_PAGE, l.size()); i++) { ul.add(tmap(l.get(i), viewer, true)); l.get(i).seen.add(viewer.uid); }
        return map("think", title, "icon", icon, "hasMore", false, "firstsum", ul.size(), "more", l.size() > THINK_PAGE, "userlist", ul);
    }

    Map<String, Object> media(String type, String thum, String org) {
        return map("id", String.valueOf(++seq), "type", type, "thum", thum, "org", org);
    }

    Map<String, Object> question(int i) {
        return map("id", String.valueOf(i + 1), "no", String.valueOf(i + 1), "question", QUESTIONS[i][0],
                "answerlist", Arrays.asList(QUESTIONS[i]).subList(2, QUESTIONS[i].length), "selectcount", QUESTIONS[i][1]);
    }

    Map<String, Object> product(Object[] p) {
        return map("pid", p[0], "title", p[2], "subtitle", p[3], "price", p[4], "orgprice", p[5], "ad", p[6],
                "note", p[7] + (p[1].equals("member") ? "个月" : "张"));
    }

    List<Object> cities() {
        List<Object> l = new ArrayList<>();
        for (String[] c : CITIES) {
            List<Object> cs = new ArrayList<>();
            for (int i = 1; i < c.length; i++) cs.add(map("cityName", c[i]));
            l.add(map("provinceName", c[0], "citys", cs));
        }
        return l;
    }

    List<Object> visitors(List<long[]> vs, User me, int b, int n) {
        List<Object> l = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (long[] v : vs) {
            User u = byUid.get((int) v[0]);
            if (u == null || me.black.contains(u.uid)) continue;
            l.add(map("user", info(u, me), "time", f.format(new Date(v[1]))));
        }
        return l.subList(Math.min(Math.max(0, b), l.size()), (int) Math.min(l.size(), Math.max(0, b) + (long) n));
    }

    List<Object> infos(List<User> l, User viewer, int b) {
        List<Object> out = new ArrayList<>();
        for (int i = Math.max(0, b); i < Math.min(l.size(), Math.max(0, b) + PAGE); i++) out.add(info(l.get(i), viewer));
        return out;
    }

    static List<Object> page(List<Object> l, int b) { return l.subList(Math.min(Math.max(0, b), l.size()), Math.min(l.size(), Math.max(0, b) + PAGE)); }

    /** Other visible accounts: not me, not blocked either way, not banned, registered. */
    List<User> others(User me) {
        List<User> l = new ArrayList<>();
        for (User u : byUid.values())
            if (u != me && !u.banned && !u.s("nick").isEmpty() && !me.black.contains(u.uid) && !u.black.contains(me.uid)) l.add(u);
        return l;
    }

    List<Think> current(User me, java.util.function.Predicate<Think> p) {
        List<Think> l = new ArrayList<>();
        Set<User> vis = new HashSet<>(others(me));
        vis.add(me);
        for (int i = thinks.size() - 1; i >= 0; i--) { Think t = thinks.get(i); if (t.u.think == t && vis.contains(t.u) && p.test(t)) l.add(t); }
        return l;
    }

    static boolean isType(Think t) {
        if (t.note.equals("自定义")) return false;
        for (String[] x : TYPES) if (x[0].equals(t.title)) return true;
        return false;
    }

    static String cityOf(User u) { return u.s("city").isEmpty() || u.site.equals("不允许") ? "附近的人" : u.s("city"); }

    Map<String, Object> find(String mediaId) {
        for (User u : byUid.values()) for (Map<String, Object> m : u.pic) if (m.get("id").equals(mediaId)) return m;
        return null;
    }

    boolean matches(User u, Map<String, String> f) {
        for (String k : FILTER) {
            String want = f.getOrDefault(k, ""), have = k.equals("age") ? age(u.s("birth")) : u.s(k);
            if (want.isEmpty() || want.equals("都可以") || want.equals("不限")) continue;
            if (k.equals("age") || k.equals("height")) {
                Matcher m = Pattern.compile("\\d+").matcher(want);
                List<Integer> n = new ArrayList<>();
                while (m.find()) n.add(Integer.parseInt(m.group()));
                int v = num(have.replaceAll("\\D", ""));
                if (have.isEmpty() || n.isEmpty()) return false;
                if (n.size() >= 2 ? v < n.get(0) || v > n.get(1) : want.contains("以下") ? v > n.get(0) : v < n.get(0)) return false;
            } else if (k.equals("label")) {
                if (Collections.disjoint(Arrays.asList(want.split("\\^")), Arrays.asList(have.split("\\^")))) return false;
            } else if (k.equals("city") ? !have.contains(want) && !want.contains(have.isEmpty() ? "\0" : have) : !want.equals(have)) return false;
        }
        return true;
    }

    static String age(String birth) {
        String[] p = birth.split("-");
        if (p.length < 3) return "";
        Calendar c = Calendar.getInstance();
        int a = c.get(Calendar.YEAR) - num(p[0]);
        if (c.get(Calendar.MONTH) + 1 < num(p[1]) || (c.get(Calendar.MONTH) + 1 == num(p[1]) && c.get(Calendar.DAY_OF_MONTH) < num(p[2]))) a--;
        return String.valueOf(a);
    }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; } }

    static String allow(String d) { return d.equals("不允许") ? "不允许" : "允许"; }

    static String day(long t) { return new SimpleDateFormat("yyyy-MM-dd").format(new Date(t)); }

    static boolean video(Up u) { String n = u.fn.toLowerCase(); return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mov"); }

    String store(String dir, Up u) {
        String ext = u.fn.lastIndexOf('.') >= 0 ? u.fn.substring(u.fn.lastIndexOf('.')).toLowerCase() : ".bin";
        String p = dir + "/" + (++seq) + (ext.matches("\\.[a-z0-9]{1,5}") ? ext : ".bin");
        files.put(p, u.data);
        return p;
    }

    String hex(int bytes) { byte[] b = new byte[bytes]; rnd.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }

    static String md5(String s) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + title
                + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    /** CBR estimate from the first MPEG audio frame header; "" when none is found. */
    static String mp3Seconds(byte[] d) {
        int i = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') i = 10 + ((d[6] & 127) << 21 | (d[7] & 127) << 14 | (d[8] & 127) << 7 | (d[9] & 127));
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (; i + 3 < d.length; i++) {
            if ((d[i] & 0xff) != 0xff || (d[i + 1] & 0xe0) != 0xe0 || (d[i + 1] & 0x06) != 0x02) continue;
            int bi = (d[i + 2] & 0xf0) >> 4;
            if (bi == 0 || bi == 15) continue;
            int kbps = (d[i + 1] & 0x18) == 0x18 ? v1[bi] : v2[bi];
            return String.valueOf(Math.max(1, Math.round((d.length - i) * 8f / (kbps * 1000))));
        }
        return "";
    }

    /** Posterized copy of the photo (the "cartoon"); the original bytes when it is no readable image. */
    static byte[] cartoon(byte[] data) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(data));
            if (in == null) return data;
            BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < in.getHeight(); y++)
                for (int x = 0; x < in.getWidth(); x++) out.setRGB(x, y, in.getRGB(x, y) & 0xc0c0c0 | 0x202020);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bo);
            return bo.toByteArray();
        } catch (Throwable e) {
            return data;
        }
    }

    /** A disc with n white dots (no fonts needed). */
    static byte[] png(int rgb, int n) {
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillOval(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            for (int k = 0; k < n; k++) g.fillOval(14 + k * 12, 42, 10, 10);
            g.dispose();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            return bo.toByteArray();
        } catch (Throwable e) {
            return new byte[0];
        }
    }

    // ---------------------------------------------------------------- chat socket
    class Chat extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        final Map<WebSocket, User> who = new HashMap<>();
        final Map<Integer, WebSocket> online = new HashMap<>();
        final Set<WebSocket> refused = new HashSet<>();

        Chat(InetSocketAddress a) { super(a); }

        @Override public void onStart() { started.countDown(); }

        @Override public void onOpen(WebSocket c, ClientHandshake h) {
            c.send(system("loginrequest", map("message", "请登录")).toString());
        }

        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) {
            synchronized (BenBenServer.this) {
                refused.remove(c);
                User u = who.remove(c);
                if (u != null && online.get(u.uid) == c) { online.remove(u.uid); log("socket offline uid=" + u.uid); presenceOf(u); }
            }
        }

        @Override public void onError(WebSocket c, Exception e) { log("socket error " + e); }

        @Override public void onMessage(WebSocket c, String text) {
            synchronized (BenBenServer.this) {
                JsonObject f;
                try { f = new JsonParser().parse(text).getAsJsonObject(); } catch (Exception e) { return; }
                String act = str(f, "act");
                User me = who.get(c);
                if (act.equals("blogin")) { login(c, f); return; }
                if (me == null || !f.has("to")) return;
                if (act.equals("bread")) {
                    User sender = byUid.get(num(str(f, "from")));
                    if (sender != null) deliver(sender, f);
                    return;
                }
                User from = byUid.get(num(str(f, "from")));
                if (from == null || (from != me && from.owner != me.uid)) from = me;
                User to = byUid.get(num(str(f, "to")));
                if (to == null || to.black.contains(from.uid)) return;
                f.addProperty("from", from.uid);
                f.addProperty("to", to.uid);
                if (str(f, "id").isEmpty() || str(f, "id").equals("0")) f.addProperty("id", newId());
                if (!str(f, "created").matches("\\d+")) f.addProperty("created", System.currentTimeMillis());
                f.add("from_userinfor", userinfor(from));
                if (to.owner != 0) f.add("to_userinfor", json(map("uid", to.uid, "face", to.s("face"), "nick", to.s("nick"))));
                deliver(to, f);
            }
        }

        void login(WebSocket c, JsonObject f) {
            JsonObject d = f.has("data") && f.get("data").isJsonObject() ? f.getAsJsonObject("data") : new JsonObject();
            User u = byPhone.get(str(d, "mobile"));
            if (u == null || u.banned || u.token.isEmpty() || !u.token.equals(str(d, "token"))) {
                if (refused.add(c)) c.send(system("loginerror", map("message", "登录失败，请重新登录")).toString());
                return;
            }
            if (who.get(c) == u) return;
            WebSocket old = online.get(u.uid);
            if (old != null && old != c) {
                who.remove(old);
                if (old.isOpen()) old.send(system("otherlogin", null).toString());
                log("otherlogin sent to the old connection of uid=" + u.uid);
            }
            who.put(c, u);
            online.put(u.uid, c);
            refused.remove(c);
            c.send(system("loginok", friends(u)).toString());
            log("socket login uid=" + u.uid + ", " + u.queue.size() + " queued");
            for (String q : u.queue) c.send(q);
            u.queue.clear();
            presenceOf(u);
        }

        /** Sends a frame to a user (an operation account's frames go to its operator), queueing it while offline. */
        void deliver(User u, JsonObject f) {
            User target = u.owner != 0 && byUid.containsKey(u.owner) ? byUid.get(u.owner) : u;
            WebSocket c = online.get(target.uid);
            if (c != null && c.isOpen()) c.send(f.toString());
            else if (str(f, "type").equals("message")) target.queue.add(f.toString());
        }

        /** bloverlist to u: its favourites with their online state. */
        void presence(User u) {
            WebSocket c = online.get(u.uid);
            if (c == null || !c.isOpen()) return;
            c.send(system("bloverlist", friends(u)).toString());
        }

        /** u's favourites with their online state. */
        JsonArray friends(User u) {
            JsonArray l = new JsonArray();
            for (Integer id : u.love) {
                User x = byUid.get(id);
                if (x == null) continue;
                JsonObject ui = userinfor(x);
                ui.addProperty("edu", x.s("education"));
                ui.addProperty("xz", x.s("constellation"));
                l.add(json(map("online", online.containsKey(id) ? "1" : "0", "userinfor", ui)));
            }
            return l;
        }

        void presenceOf(User u) { for (User o : byUid.values()) if (o.love.contains(u.uid)) presence(o); }

        void drop(User u) {
            WebSocket c = online.remove(u.uid);
            if (c != null) { who.remove(c); c.close(); }
            presenceOf(u);
        }

        JsonObject userinfor(User u) {
            return json(map("uid", u.uid, "face", u.s("face"), "nick", u.s("nick"), "sex", u.s("sex"), "birth", u.s("birth"),
                    "height", u.s("height"), "education", u.s("education"), "label", u.s("label")));
        }

        JsonObject system(String act, Object data) {
            return json(data == null ? map("type", "system", "act", act) : map("type", "system", "act", act, "data", data));
        }

        String str(JsonObject o, String k) {
            JsonElement e = o.get(k);
            return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
        }
    }
}
