/*
 * A stand-in for the app's server (http/Api.java at Urls.API_URL), Qiniu's upload service
 * (http/FileUploadManager, service/upload) and the image host Urls.IMG_URL_HOST, for runs and
 * tests. One HTTP server on 127.0.0.1 answers all three from state kept in memory: what the app
 * only reads comes from seed.json, what it writes is kept and shows in later answers.
 */
package com.zalviren.p.fkj.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

public class StubServer {
    private static final int OK = 10001;
    /**
     * Success code of /banner and /group, whose callers take 200.
     */
    private static final int OK_200 = 200;
    private static final int FAIL = 10003;

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private long nextId = 1;

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    private final List<Item> posts = new ArrayList<>();
    private final List<Item> demands = new ArrayList<>();
    private final List<Item> discussions = new ArrayList<>();
    /**
     * Files on the image host by key: uploads, seed images and seed pages.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Block uploads in progress: each ctx names the bytes of its block received so far.
     */
    private final Map<String, byte[]> blocks = new HashMap<>();

    private List<JsonObject> news, banners, questions, groups, topics;
    private boolean bannersShown = true;
    private JsonArray districts;

    static class User {
        long id, groupId;
        String phone, password, nickname, avatar;
        int gender;
    }

    /**
     * A post, comment, demand, discussion or reply. parentId is the post of a comment, the topic
     * of a discussion, the discussion of a reply; children are a post's comments, a discussion's
     * replies or a demand's comments.
     */
    static class Item {
        long id, userId, parentId, atUserId, date;
        String content;
        List<JsonObject> attachments = new ArrayList<>();
        Set<Long> likers = new LinkedHashSet<>();
        List<Item> children = new ArrayList<>();
    }

    private static class Req {
        String method, path, query, host;
        HttpExchange exchange;
        byte[] body;
        Map<String, String> params = new HashMap<>();
        Matcher m;

        String p(String key) {
            return params.get(key);
        }

        long id(int group) {
            return Long.parseLong(m.group(group));
        }

        long num(String key, long def) {
            try {
                return Long.parseLong(params.get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Handler {
        Reply handle(Req r) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private static final Reply UNAUTHORIZED = new Reply(401, null, null);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8090);
        StubServer server = start(port);
        System.out.println("Stub server at http://127.0.0.1:" + server.port() + "/");
    }

    /**
     * Starts on 127.0.0.1; port 0 takes a free port.
     */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * The last SMS code sent to the phone, or null.
     */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /**
     * For tests: with false, /banner answers with an empty list, as a server without banners does.
     */
    public synchronized void showBanners(boolean shown) {
        bannersShown = shown;
    }

    public void stop() {
        http.stop(0);
    }

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        seed(new File(System.getProperty("stub.seed", "stubs/server/seed.json")));
        File district = new File(System.getProperty("stub.district", "src/main/assets/district"));
        districts = district.isFile() ? parse(district).getAsJsonArray() : new JsonArray();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::serve);
        http.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.exchange = exchange;
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getRawPath();
            r.query = exchange.getRequestURI().getRawQuery();
            r.host = exchange.getRequestHeaders().getFirst("Host");
            r.body = readAll(exchange.getRequestBody());
            decode(r.query, r.params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(new String(r.body, StandardCharsets.UTF_8), r.params);
            }
            synchronized (this) {
                reply = route(r);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = new Reply(500, null, null);
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(random.nextLong()));
        exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
        if (reply.body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(Req r) throws IOException {
        for (Route route : routes) {
            r.m = route.pattern.matcher(r.path);
            if (route.method.equals(r.method) && r.m.matches()) {
                return route.handler.handle(r);
            }
        }
        return new Reply(404, null, null);
    }

    private void on(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    private void routes() {
        on("GET", "/register/sms", r -> sms(r, true));
        on("GET", "/user/resetpwd/sms", r -> sms(r, false));
        on("POST", "/register", this::register);
        on("POST", "/user/resetpwd/?", this::resetPassword);
        on("POST", "/user/password", this::changePassword);
        on("POST", "/login", this::login);
        on("POST", "/user/info", this::userInfo);
        on("GET", "/news", this::newsList);
        on("GET", "/news/(\\d+)", this::newsDetail);
        on("GET", "/post", this::postList);
        on("POST", "/post", this::publishPost);
        on("POST", "/post/(\\d+)/like", this::like);
        on("GET", "/post/(\\d+)/like", this::lovers);
        on("POST", "/post/(\\d+)/comment", this::comment);
        on("GET", "/post/(\\d+)/comment", this::comments);
        on("POST", "/post/(\\d+)/delete", r -> deleteOwn(r, posts, r.id(1)));
        on("POST", "/post/(\\d+)/comment/(\\d+)/delete", r -> deleteChild(r, posts));
        on("GET", "/upload/token", this::uploadToken);
        on("POST", "/demand", this::publishDemand);
        on("GET", "/demand", r -> ok(page(demands, r, this::demand)));
        on("POST", "/demand/(\\d+)/delete", r -> deleteOwn(r, demands, r.id(1)));
        on("GET", "/discuss_topic", this::topicList);
        on("GET", "/discuss_topic/(\\d+)/discuss", r -> ok(page(childrenOf(discussions, r.id(1)), r, this::discussion)));
        on("POST", "/discuss_topic/(\\d+)/discuss", this::discuss);
        on("POST", "/discuss/(\\d+)/comment", this::reply);
        on("POST", "/discuss/(\\d+)/comment/(\\d+)/delete", r -> deleteChild(r, discussions));
        on("GET", "/group", this::groupList);
        on("GET", "/group/(\\d+)", this::groupInfo);
        on("GET", "/distric", r -> ok(districts));
        on("GET", "/banner", r -> res(OK_200, "成功", absoluteUrls(bannersShown ? banners : new ArrayList<>(), "contentUrl", r)));
        on("GET", "/question", r -> ok(pageOf(absoluteUrls(questions, "url", r), r)));
        // Qiniu's upload host: one form POST, or blocks made and put in chunks then joined.
        on("POST", "/", this::formUpload);
        // The block size in the path is not read here, whereas Qiniu takes it as the size the
        // whole block will have.
        on("POST", "/mkblk/(\\d+)", r -> putChunk(r, null, 0));
        on("POST", "/bput/([^/]+)/(\\d+)", r -> putChunk(r, r.m.group(1), r.id(2)));
        on("POST", "/mkfile/(\\d+)((?:/[^/]+/[^/]+)*)", this::makeFile);
        // The image host.
        on("GET", "/(.+)", this::file);
    }

    // ---- answers

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply res(int code, String message, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("data", gson.toJsonTree(data));
        return json(200, o);
    }

    private Reply ok(Object data) {
        return res(OK, "成功", data);
    }

    private Reply fail(String message) {
        return res(FAIL, message, null);
    }

    private JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], gson.toJsonTree(keyValues[i + 1]));
        }
        return o;
    }

    /**
     * Page of the list, newest first: pageSize is the count on this page, so a short page is the
     * last one.
     */
    private JsonObject pageOf(List<JsonObject> all, Req r) {
        all.sort(Comparator.comparingLong((JsonObject o) -> o.has("publishDate") ? o.get("publishDate").getAsLong() : 0).reversed());
        int num = (int) Math.max(1, r.num("pageNum", 1));
        int size = (int) Math.max(1, r.num("pageSize", 20));
        int from = (int) Math.min(all.size(), (long) (num - 1) * size);
        int to = Math.min(all.size(), from + size);
        return obj("pageNum", num, "pageSize", to - from, "totalPages", (all.size() + size - 1) / size,
                "totalElements", all.size(), "data", all.subList(from, to));
    }

    private JsonObject page(List<Item> items, Req r, Function<Item, JsonObject> render) {
        List<JsonObject> all = new ArrayList<>();
        for (Item item : items) {
            all.add(render.apply(item));
        }
        return pageOf(all, r);
    }

    private List<JsonObject> absoluteUrls(List<JsonObject> list, String field, Req r) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : list) {
            JsonObject copy = o.deepCopy();
            // A seed URL without a scheme names a page on this server's image host.
            if (copy.has(field) && !copy.get(field).getAsString().contains(":")) {
                copy.addProperty(field, "http://" + r.host + "/" + copy.get(field).getAsString());
            }
            result.add(copy);
        }
        return result;
    }

    private JsonObject userInfo(User u) {
        return obj("userId", u.id, "groupId", u.groupId, "nickname", u.nickname, "avatar", u.avatar, "gender", u.gender);
    }

    private JsonObject post(Item p) {
        User u = users.get(p.userId);
        return obj("postId", p.id, "userId", p.userId, "nickname", u.nickname, "avatar", u.avatar,
                "content", p.content, "publishDate", p.date, "attachments", p.attachments);
    }

    private JsonObject comment(Item c) {
        User at = users.get(c.atUserId);
        return obj("commentId", c.id, "postId", c.parentId, "publishUserId", c.userId,
                "publishUsername", users.get(c.userId).nickname, "atUserId", c.atUserId,
                "atUserName", at == null ? null : at.nickname, "content", c.content);
    }

    private JsonObject demand(Item d) {
        User u = users.get(d.userId);
        List<JsonObject> comments = new ArrayList<>();
        for (Item c : d.children) {
            comments.add(obj("content", c.content));
        }
        return obj("demandId", d.id, "nickname", u.nickname, "avatar", u.avatar, "content", d.content,
                "publishDate", d.date, "demandCommentList", comments);
    }

    private JsonObject discussion(Item d) {
        User u = users.get(d.userId);
        List<JsonObject> replies = new ArrayList<>();
        for (Item c : d.children) {
            User by = users.get(c.userId);
            User at = users.get(c.atUserId);
            replies.add(obj("discussId", d.id, "commentId", c.id, "publishUserId", c.userId,
                    "nickname", by.nickname, "avatar", by.avatar, "atUserId", c.atUserId,
                    "atUsername", at == null ? null : at.nickname, "content", c.content));
        }
        return obj("discussId", d.id, "nickname", u.nickname, "avatar", u.avatar, "content", d.content,
                "publishDate", d.date, "discussCommentList", replies);
    }

    // ---- users

    private User caller(Req r) {
        return tokens.get(r.exchange.getRequestHeaders().getFirst("token"));
    }

    private User byPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    private Reply sms(Req r, boolean register) {
        String phone = r.p("phone");
        if (phone == null || phone.isEmpty()) {
            return fail("请输入手机号");
        }
        if (register && byPhone(phone) != null) {
            return res(10002, "此手机号码已被注册", null);
        }
        if (!register && byPhone(phone) == null) {
            return res(10004, "该手机号未注册", null);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[stub] SMS code for " + phone + ": " + code);
        return ok(null);
    }

    private Reply register(Req r) {
        String phone = r.p("phone"), password = r.p("password");
        if (phone == null || phone.isEmpty() || password == null || password.isEmpty()) {
            return res(10003, "手机号和密码不能为空", null);
        }
        if (byPhone(phone) != null) {
            return res(10002, "此手机号码已被注册", null);
        }
        if (r.p("smsCode") == null || !r.p("smsCode").equals(smsCodes.get(phone))) {
            return res(10004, "短信验证码错误", null);
        }
        if (!password.equals(r.p("confirmPassword"))) {
            return res(10005, "两次输入的密码不一致", null);
        }
        smsCodes.remove(phone);
        User u = addUser(phone, password, r.num("groupId", -1));
        return ok(obj("token", newToken(u), "userId", u.id));
    }

    private User addUser(String phone, String password, long groupId) {
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.password = password;
        u.groupId = groupId;
        users.put(u.id, u);
        return u;
    }

    private Reply resetPassword(Req r) {
        String phone = r.p("phone");
        User u = byPhone(phone);
        if (r.p("smsCode") == null || !r.p("smsCode").equals(smsCodes.get(phone))) {
            return res(10004, "短信验证码错误", null);
        }
        if (u == null || r.p("password") == null || r.p("password").isEmpty()) {
            return fail(u == null ? "该手机号未注册" : "密码不能为空");
        }
        smsCodes.remove(phone);
        u.password = r.p("password");
        return ok(null);
    }

    private Reply changePassword(Req r) {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        if (!u.password.equals(r.p("password"))) {
            return res(10002, "原密码错误", null);
        }
        if (r.p("newPassword") == null || r.p("newPassword").isEmpty()) {
            return fail("新密码不能为空");
        }
        u.password = r.p("newPassword");
        return ok(null);
    }

    private Reply login(Req r) {
        User u = byPhone(r.p("loginName"));
        if (u == null) {
            return res(10004, "用户不存在", null);
        }
        if (!u.password.equals(r.p("password"))) {
            return res(10002, "密码错误", null);
        }
        JsonObject data = userInfo(u);
        data.addProperty("token", newToken(u));
        data.addProperty("phone", u.phone);
        return ok(data);
    }

    private Reply userInfo(Req r) {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        // A field left out of the form keeps its value.
        if (r.p("avatar") != null) {
            u.avatar = r.p("avatar");
        }
        if (r.p("nickname") != null) {
            u.nickname = r.p("nickname");
        }
        u.gender = (int) r.num("gender", u.gender);
        return ok(null);
    }

    // ---- reads from the seed

    private Reply newsList(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : news) {
            if (r.p("type") == null || n.get("type").getAsLong() == r.num("type", -1)) {
                JsonObject abs = n.deepCopy();
                abs.remove("content");
                list.add(abs);
            }
        }
        return ok(pageOf(list, r));
    }

    private Reply newsDetail(Req r) {
        for (JsonObject n : news) {
            if (n.get("id").getAsLong() == r.id(1)) {
                return ok(n);
            }
        }
        return fail("文章不存在");
    }

    private Reply topicList(Req r) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long type = r.num("type", -1);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : topics) {
            boolean isToday = t.get("publishDate").getAsLong() >= today.getTimeInMillis();
            if ((type != 10001 || isToday) && (type != 10002 || !isToday)) {
                JsonObject talk = t.deepCopy();
                talk.addProperty("commentCount", childrenOf(discussions, t.get("id").getAsLong()).size());
                list.add(talk);
            }
        }
        return ok(pageOf(list, r));
    }

    private Reply groupList(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : groups) {
            if (r.p("districtId") == null || g.get("districtId").getAsLong() == r.num("districtId", -1)) {
                list.add(g);
            }
        }
        return res(OK_200, "成功", pageOf(list, r));
    }

    private Reply groupInfo(Req r) {
        for (JsonObject g : groups) {
            if (g.get("id").getAsLong() == r.id(1)) {
                return ok(g);
            }
        }
        return fail("圈子不存在");
    }

    // ---- posts, comments, likes

    private static Item find(List<Item> items, long id) {
        for (Item item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private static List<Item> childrenOf(List<Item> items, long parentId) {
        List<Item> result = new ArrayList<>();
        for (Item item : items) {
            if (item.parentId == parentId) {
                result.add(item);
            }
        }
        return result;
    }

    private Item add(List<Item> list, long userId, long parentId, String content, long date) {
        Item item = new Item();
        item.id = nextId++;
        item.userId = userId;
        item.parentId = parentId;
        item.content = content;
        item.date = date;
        list.add(item);
        return item;
    }

    private Reply postList(Req r) {
        List<Item> list = posts;
        if (r.num("me", 0) == 1) {
            User u = caller(r);
            if (u == null) {
                return UNAUTHORIZED;
            }
            list = new ArrayList<>();
            for (Item p : posts) {
                if (p.userId == u.id) {
                    list.add(p);
                }
            }
        }
        return ok(page(list, r, this::post));
    }

    private Reply publishPost(Req r) throws IOException {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        List<JsonObject> attachments = new ArrayList<>();
        for (String key : (r.p("attachment") == null ? "" : r.p("attachment")).split(",")) {
            if (key.isEmpty()) {
                continue;
            }
            if (!files.containsKey(key)) {
                return fail("附件未上传：" + key);
            }
            attachments.add(attachment(key));
        }
        String content = r.p("content") == null ? "" : r.p("content");
        if (content.trim().isEmpty() && attachments.isEmpty()) {
            return fail("内容不能为空");
        }
        Item post = add(posts, u.id, 0, content, System.currentTimeMillis());
        post.attachments = attachments;
        return ok(post.id);
    }

    /**
     * Key, media type and size of a stored file; a file javax.imageio cannot read has no type.
     */
    private JsonObject attachment(String key) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(files.get(key)));
        return image == null ? obj("key", key)
                : obj("key", key, "type", "IMAGE", "width", image.getWidth(), "height", image.getHeight());
    }

    private Reply like(Req r) {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        Item post = find(posts, r.id(1));
        if (post == null) {
            return res(10003, "帖子不存在", null);
        }
        if (post.likers.remove(u.id)) {
            return res(10002, "已取消点赞", null);
        }
        post.likers.add(u.id);
        return res(10001, "点赞成功", null);
    }

    private Reply lovers(Req r) {
        Item post = find(posts, r.id(1));
        if (post == null) {
            return fail("帖子不存在");
        }
        List<JsonObject> list = new ArrayList<>();
        for (long id : post.likers) {
            list.add(userInfo(users.get(id)));
        }
        return ok(list);
    }

    private Reply comment(Req r) {
        return answer(r, posts, "帖子不存在", "评论不能为空");
    }

    private Reply comments(Req r) {
        Item post = find(posts, r.id(1));
        if (post == null) {
            return fail("帖子不存在");
        }
        List<JsonObject> list = new ArrayList<>();
        for (Item c : post.children) {
            list.add(comment(c));
        }
        return ok(list);
    }

    /** Deletes a comment or reply; under a post or discussion that is gone, nothing is found. */
    private Reply deleteChild(Req r, List<Item> parents) {
        Item parent = find(parents, r.id(1));
        return deleteOwn(r, parent == null ? new ArrayList<>() : parent.children, r.id(2));
    }

    /** Removes the caller's own item from the list. */
    private Reply deleteOwn(Req r, List<Item> list, long id) {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        Item item = find(list, id);
        if (item == null) {
            return fail("内容不存在或已删除");
        }
        if (item.userId != u.id) {
            return fail("只能删除自己发布的内容");
        }
        list.remove(item);
        return ok(null);
    }

    // ---- demands and discussions

    private Reply publishDemand(Req r) {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        if (r.p("content") == null || r.p("content").trim().isEmpty()) {
            return fail("内容不能为空");
        }
        return ok(add(demands, u.id, 0, r.p("content"), System.currentTimeMillis()).id);
    }

    private Reply discuss(Req r) {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        long topicId = r.id(1);
        boolean known = false;
        for (JsonObject t : topics) {
            known |= t.get("id").getAsLong() == topicId;
        }
        if (!known || r.p("content") == null || r.p("content").trim().isEmpty()) {
            return fail(known ? "内容不能为空" : "话题不存在");
        }
        return ok(add(discussions, u.id, topicId, r.p("content"), System.currentTimeMillis()).id);
    }

    private Reply reply(Req r) {
        return answer(r, discussions, "讨论不存在", "内容不能为空");
    }

    /**
     * Adds the caller's text under the post or discussion named in the path, answering the user
     * atUserId when that user exists.
     */
    private Reply answer(Req r, List<Item> parents, String missing, String empty) {
        User u = caller(r);
        if (u == null) {
            return UNAUTHORIZED;
        }
        Item parent = find(parents, r.id(1));
        if (parent == null || r.p("content") == null || r.p("content").trim().isEmpty()) {
            return fail(parent == null ? missing : empty);
        }
        Item child = add(parent.children, u.id, parent.id, r.p("content"), System.currentTimeMillis());
        child.atUserId = users.containsKey(r.num("atUserId", 0)) ? r.num("atUserId", 0) : 0;
        return ok(child.id);
    }

    // ---- Qiniu and the image host

    private Reply uploadToken(Req r) {
        String name = r.p("fileName") == null ? "" : new File(r.p("fileName")).getName();
        String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
        String key = "upload/" + UUID.randomUUID().toString().replace("-", "") + ext;
        String token = Qiniu.token(key, System.currentTimeMillis() / 1000 + 3600);
        return ok(obj("key", key, "token", token, "type", r.p("type")));
    }

    private Reply qiniuError(int status, String error) {
        return json(status, obj("error", error));
    }

    private Reply stored(String key, byte[] data) {
        files.put(key, data);
        return json(200, obj("key", key, "hash", Qiniu.etag(data)));
    }

    private Reply formUpload(Req r) {
        Map<String, byte[]> parts = Qiniu.multipart(r.exchange.getRequestHeaders().getFirst("Content-Type"), r.body);
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        String scope = Qiniu.scopeKey(token);
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
        if (scope == null || !scope.equals(key)) {
            return qiniuError(401, "bad token");
        }
        if (!parts.containsKey("file")) {
            return qiniuError(400, "file is not specified in multipart");
        }
        return stored(key, parts.get("file"));
    }

    /**
     * mkblk (ctx null) starts a block with its first chunk; bput adds the chunk at the offset the
     * last answer gave. Each answer names the block so far by a new ctx.
     */
    private Reply putChunk(Req r, String ctx, long offset) {
        if (upToken(r) == null) {
            return qiniuError(401, "bad token");
        }
        byte[] before = ctx == null ? new byte[0] : blocks.get(ctx);
        if (before == null || before.length != offset) {
            return qiniuError(before == null ? 701 : 400, "invalid ctx or offset");
        }
        byte[] block = new byte[before.length + r.body.length];
        System.arraycopy(before, 0, block, 0, before.length);
        System.arraycopy(r.body, 0, block, before.length, r.body.length);
        String next = UUID.randomUUID().toString().replace("-", "");
        blocks.put(next, block);
        CRC32 crc = new CRC32();
        crc.update(r.body);
        return json(200, obj("ctx", next, "checksum", Qiniu.etag(r.body), "crc32", crc.getValue(),
                "offset", block.length, "host", "http://" + r.host));
    }

    /**
     * Joins the blocks named by the comma-separated last ctx of each block into the file of the
     * key in the path (/key/<urlsafe base64>), after /mimeType, /fname or /x: pairs if any.
     */
    private Reply makeFile(Req r) {
        String scope = upToken(r);
        if (scope == null) {
            return qiniuError(401, "bad token");
        }
        String[] pairs = r.m.group(2).split("/");
        String key = null;
        for (int i = 1; i + 1 < pairs.length; i += 2) {
            if (pairs[i].equals("key")) {
                key = Qiniu.unb64(pairs[i + 1]);
            }
        }
        if (!scope.equals(key)) {
            return qiniuError(401, "key does not match the token");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String ctx : new String(r.body, StandardCharsets.UTF_8).split(",")) {
            byte[] block = blocks.get(ctx.trim());
            if (block == null) {
                return qiniuError(701, "invalid ctx");
            }
            out.write(block, 0, block.length);
        }
        if (out.size() != r.id(1)) {
            return qiniuError(400, "file size does not match");
        }
        return stored(key, out.toByteArray());
    }

    private String upToken(Req r) {
        String auth = r.exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("UpToken ") ? Qiniu.scopeKey(auth.substring(8)) : null;
    }

    /**
     * Serves a stored file; Qiniu's ?imageView2/2/w/N scales an image down to at most N wide.
     */
    private Reply file(Req r) throws IOException {
        String key = URLDecoder.decode(r.m.group(1), "UTF-8");
        byte[] data = files.get(key);
        if (data == null) {
            return new Reply(404, null, null);
        }
        String type = URLConnection.guessContentTypeFromName(key);
        Matcher view = Pattern.compile("imageView2/2/w/(\\d+)").matcher(r.query == null ? "" : r.query);
        BufferedImage image = view.find() ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        int width = image == null ? 0 : Integer.parseInt(view.group(1));
        if (image != null && image.getWidth() > width && width > 0) {
            BufferedImage small = new BufferedImage(width, Math.max(1, image.getHeight() * width / image.getWidth()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, small.getWidth(), small.getHeight(), null);
            g.dispose();
            // The scaled copy is always PNG, whereas Qiniu keeps the source format unless a format
            // is asked for. A /h/ limit in the query is not read here.
            data = png(small);
            type = "image/png";
        }
        type = type == null ? "application/octet-stream" : type.startsWith("text/") ? type + "; charset=utf-8" : type;
        return new Reply(200, type, data);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- seed

    private static JsonElement parse(File file) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static List<JsonObject> list(JsonObject seed, String name) {
        List<JsonObject> list = new ArrayList<>();
        if (seed.has(name)) {
            for (JsonElement e : seed.getAsJsonArray(name)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /**
     * Seed dates are given as minutesAgo, counted back from the start of the server.
     */
    private static long date(JsonObject o) {
        long ago = o.has("minutesAgo") ? o.remove("minutesAgo").getAsLong() : 0;
        return System.currentTimeMillis() - ago * 60000;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : null;
    }

    private void seed(File file) throws IOException {
        JsonObject seed = parse(file).getAsJsonObject();
        for (JsonObject o : list(seed, "users")) {
            User u = addUser(str(o, "phone"), str(o, "password"), o.get("groupId").getAsLong());
            u.nickname = str(o, "nickname");
            u.avatar = str(o, "avatar");
            u.gender = o.has("gender") ? o.get("gender").getAsInt() : 0;
        }
        // Seed images are drawn here: a plain picture of the given width and height.
        if (seed.has("images")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("images").entrySet()) {
                JsonArray size = e.getValue().getAsJsonArray();
                BufferedImage image = new BufferedImage(size.get(0).getAsInt(), size.get(1).getAsInt(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.getHSBColor((e.getKey().hashCode() & 0xff) / 255f, 0.4f, 0.9f));
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.dispose();
                files.put(e.getKey(), png(image));
            }
        }
        if (seed.has("pages")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pages").entrySet()) {
                files.put(e.getKey(), e.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
            }
        }
        news = list(seed, "news");
        questions = list(seed, "questions");
        topics = list(seed, "topics");
        for (List<JsonObject> dated : Arrays.asList(news, questions, topics)) {
            for (JsonObject o : dated) {
                o.addProperty("publishDate", date(o));
            }
        }
        banners = list(seed, "banners");
        groups = list(seed, "groups");
        // "user" and "topic" refer to seed users by their place (1 is the first) and topics by id.
        for (JsonObject o : list(seed, "posts")) {
            Item post = add(posts, o.get("user").getAsLong(), 0, str(o, "content"), date(o));
            if (o.has("attachments")) {
                for (JsonElement key : o.getAsJsonArray("attachments")) {
                    post.attachments.add(attachment(key.getAsString()));
                }
            }
            for (JsonObject c : list(o, "comments")) {
                add(post.children, c.get("user").getAsLong(), post.id, str(c, "content"), post.date);
            }
            if (o.has("likers")) {
                for (JsonElement liker : o.getAsJsonArray("likers")) {
                    post.likers.add(liker.getAsLong());
                }
            }
        }
        for (JsonObject o : list(seed, "demands")) {
            Item demand = add(demands, o.get("user").getAsLong(), 0, str(o, "content"), date(o));
            if (o.has("comments")) {
                for (JsonElement c : o.getAsJsonArray("comments")) {
                    add(demand.children, 0, demand.id, c.getAsString(), demand.date);
                }
            }
        }
        for (JsonObject o : list(seed, "discussions")) {
            Item discussion = add(discussions, o.get("user").getAsLong(), o.get("topic").getAsLong(), str(o, "content"), date(o));
            for (JsonObject c : list(o, "replies")) {
                add(discussion.children, c.get("user").getAsLong(), discussion.id, str(c, "content"), discussion.date);
            }
        }
    }

    // ---- request parsing

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void decode(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
