/*
 * Stand-in for the SDK server: a plain in-memory server (the real one is not rebuilt here), used
 * by the tests and the example. It answers the paths that app.api.ApiClient posts to, from memory
 * and from a config JSON file, on JDK's com.sun.net.httpserver bound to 127.0.0.1 on a free port.
 * Nothing is kept after stop().
 */
package sdkserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Config file (keys all optional): "config" (data of sdk/config; its relative URLs are answered
 * as URLs on this server), "version" (data of sdk/version, offered only to a game whose
 * version_code is below its own; a relative update_url is answered as a URL on this server),
 * "update_file" (a file relative to the config file's folder, served at that relative update_url
 * with Range support), "coupons" (data of pay/coupons), "red_white" (data of user/red-white).
 * A GET of a path that names a file under the config file's folder answers with that file.
 * <p>
 * Coins: one coin pays one yuan of an order, as the pay dialog compares them.
 */
public class SdkServer implements HttpHandler {

    /** Paths that need the token of a logged-in user. */
    private static final List<String> NEED_USER = Arrays.asList("user/upgrade", "user/alias",
            "user/password", "user/bind-phone", "user/auth-name", "pay/balance", "pay/order");

    /** The config's keys whose values are URLs. */
    private static final List<String> URL_KEYS = Arrays.asList("img_full", "img_normal", "jump_url",
            "contact_kefu", "kefu_menu_url", "agreement_url", "privacy_url", "children_url",
            "three_share_url", "pc_charge_menu", "gift_img_url");

    /** The play-time message that a minor's user data and verification answer carry. */
    private static final String MINOR_MSG = "根据国家规定，未成年人仅可在规定时间内游戏";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final JSONObject config;
    /** Path (without the leading "/") that serves update_file, null when none. */
    private final String updatePath;

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> validCodes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, Integer> balances = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Random random = new Random();
    private int nextAccount = 10000001;
    private int orderCount;

    static class User {
        String account, name, password, alias, type, token, mobile;
        String isCert = "0";
        int isAdult, age, leftPlayTime;
        long regTime = System.currentTimeMillis() / 1000;

        JSONObject toJson(boolean isNew) {
            JSONObject o = new JSONObject();
            o.put("account", account);
            o.put("show_account", alias);
            o.put("type", type);
            o.put("token", token);
            o.put("is_cert", isCert);
            o.put("is_bind_mobile", mobile == null ? 0 : 1);
            o.put("mobile", mobile);
            o.put("new_game_user_regtime", regTime);
            o.put("is_new", isNew ? 1 : 0);
            o.put("is_adult", isAdult);
            o.put("age", age);
            o.put("left_play_time", leftPlayTime);
            if ("1".equals(isCert) && isAdult != 1) {
                o.put("msg", MINOR_MSG);
            }
            return o;
        }
    }

    static class Order {
        String number, account, type;
        double amount;
        boolean paid;
        /** The PayData fields the order was placed with. */
        JSONObject payData;
    }

    private SdkServer(File configJson) throws IOException {
        folder = configJson.getAbsoluteFile().getParentFile();
        config = JSON.parseObject(new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8));
        JSONObject version = config.getJSONObject("version");
        String url = version == null ? null : version.getString("update_url");
        updatePath = url == null || url.startsWith("http") ? null : url.replaceFirst("^/", "");
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SdkServer");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public static SdkServer start(File configJson) {
        try {
            SdkServer s = new SdkServer(configJson);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last verify code sent to mobile, as the phone would show it; null if none. */
    public synchronized String lastCode(String mobile) {
        return sentCodes.get(mobile);
    }

    public synchronized void setBalance(String account, int coins) {
        balances.put(account, coins);
    }

    /** Marks an order as paid, as the payment provider's notice would. */
    public synchronized void markPaid(String sdkOrderNum) {
        orders.get(sdkOrderNum).paid = true;
    }

    /** Every event received by event/report, in order. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.equals(updatePath)) {
                serveFile(exchange);
                return;
            }
            File file = new File(folder, path);
            if ("GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.toPath().normalize().startsWith(folder.toPath())) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, Objects.toString(type, "application/octet-stream"), Files.readAllBytes(file.toPath()));
                return;
            }
            if (path.equals("h5pay")) {
                String query = exchange.getRequestURI().getQuery();
                String order = query == null ? "" : query.replaceFirst("^order=", "");
                send(exchange, 200, "text/html;charset=utf-8", payPage(order));
                return;
            }
            JSONObject request = JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject answer;
            synchronized (this) {
                answer = answer(path, request == null ? new JSONObject() : request);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain;charset=utf-8", "not found: " + path);
            } else {
                send(exchange, 200, "application/json;charset=utf-8", answer.toJSONString());
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** The update file; "Range: bytes=N-" (or N-M) gets 206 with Content-Range. */
    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, config.getString("update_file"));
        long length = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = 0, end = length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring(6).split("-", -1);
            start = Long.parseLong(parts[0].trim());
            if (!parts[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(parts[1].trim()));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = end - start + 1;
        exchange.sendResponseHeaders(range == null ? 200 : 206, count);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             OutputStream out = exchange.getResponseBody()) {
            raf.seek(start);
            byte[] chunk = new byte[8192];
            while (count > 0) {
                int n = raf.read(chunk, 0, (int) Math.min(chunk.length, count));
                if (n < 0) {
                    break;
                }
                out.write(chunk, 0, n);
                count -= n;
            }
        }
    }

    /** A tiny cashier page; its button reports the result to the SDK through the "norvitor" bridge. */
    private synchronized String payPage(String number) {
        Order order = orders.get(number);
        if (order == null) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>收银台</title></head>"
                    + "<body><p>订单不存在</p></body></html>";
        }
        JSONObject result = (JSONObject) order.payData.clone();
        result.put("sdkOrderNum", order.number);
        result.put("payType", "PAY_WEIXIN".equals(order.type) ? "wechat"
                : "PAY_ALIPAY".equals(order.type) ? "alipay" : order.type);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>收银台</title>"
                + "<script>var R=" + result.toJSONString() + ";"
                + "function done(){if(window.norvitor){norvitor.payResult(JSON.stringify(R));}}</script>"
                + "</head><body><h3>订单 " + order.number + "</h3><p>金额 ￥" + order.amount + "</p>"
                + "<button onclick=\"done()\">我已完成支付</button></body></html>";
    }

    // ---------------------------------------------------------------- API

    private static JSONObject ok(Object data, String msg) {
        JSONObject o = new JSONObject();
        o.put("code", 200);
        o.put("msg", msg);
        o.put("data", data);
        return o;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** @return the answer, null for an unknown path. */
    private JSONObject answer(String path, JSONObject req) {
        User user = tokens.get(req.getString("token"));
        if (NEED_USER.contains(path) && user == null) {
            return fail(401, "请重新登录");
        }
        switch (path) {
            case "sdk/config":
                JSONObject data = config.getJSONObject("config");
                return ok(data == null ? null : absolute((JSONObject) data.clone()), "成功");
            case "sdk/version":
                return version(req.getIntValue("version_code"));
            case "user/red-white":
                return ok(config.get("red_white"), "成功");
            case "pay/coupons":
                return ok(config.get("coupons"), "成功");
            case "user/login":
                return login(req);
            case "sms/send":
                return sendCode(req, user);
            case "user/upgrade":
                return upgrade(req, user);
            case "user/bind-phone":
                return bindPhone(req, user);
            case "user/alias":
                String alias = req.getString("alias");
                if (empty(alias) || alias.length() > 16) {
                    return fail(400, "昵称长度为1-16个字符");
                }
                user.alias = alias;
                return ok(null, "修改成功");
            case "user/password":
                if (!Objects.equals(req.getString("old_password"), user.password)) {
                    return fail(400, "原密码错误");
                }
                String password = req.getString("new_password");
                if (empty(password) || !password.equals(req.getString("again_password"))) {
                    return fail(400, "两次输入的密码不一致");
                }
                user.password = password;
                return ok(user.toJson(false), "修改成功");
            case "user/forget-password":
                return forgetPassword(req, user);
            case "user/auth-name":
                return authName(req, user);
            case "user/logout":
                if (user != null) {
                    tokens.remove(user.token);
                    user.token = null;
                }
                return ok(null, "成功");
            case "pay/balance":
                JSONObject balance = new JSONObject();
                balance.put("balance", balances.getOrDefault(user.account, 0));
                return ok(balance, "成功");
            case "pay/order":
                return placeOrder(req, user);
            case "pay/query":
                return queryOrder(req);
            case "event/report":
                JSONArray list = req.getJSONArray("events");
                for (int i = 0; list != null && i < list.size(); i++) {
                    events.add(list.getJSONObject(i));
                }
                return ok(null, "成功");
            default:
                return null;
        }
    }

    /** The object with each relative URL of URL_KEYS, nested ones too, made a URL on this server. */
    private JSONObject absolute(JSONObject o) {
        for (Map.Entry<String, Object> e : o.entrySet()) {
            if (e.getValue() instanceof JSONObject) {
                e.setValue(absolute((JSONObject) ((JSONObject) e.getValue()).clone()));
            } else if (URL_KEYS.contains(e.getKey()) && e.getValue() instanceof String
                    && !empty((String) e.getValue()) && !((String) e.getValue()).startsWith("http")) {
                e.setValue(baseUrl() + ((String) e.getValue()).replaceFirst("^/", ""));
            }
        }
        return o;
    }

    private JSONObject version(int versionCode) {
        JSONObject version = config.getJSONObject("version");
        if (version == null || version.getIntValue("version_code") <= versionCode) {
            return ok(null, "已是最新版本");
        }
        JSONObject data = (JSONObject) version.clone();
        if (updatePath != null) {
            data.put("update_url", baseUrl() + updatePath);
        }
        return ok(data, "有新版本");
    }

    private User newUser(String type) {
        User user = new User();
        user.account = String.valueOf(nextAccount++);
        user.type = type;
        users.put(user.account, user);
        return user;
    }

    private User findUser(String field, String value) {
        for (User u : users.values()) {
            if (value.equals("name".equals(field) ? u.name : u.mobile)) {
                return u;
            }
        }
        return null;
    }

    /** LOGIN_USER registers an unknown name; LOGIN_TOKEN needs a live token; LOGIN_VISITOR makes a visitor. */
    private JSONObject login(JSONObject req) {
        String type = req.getString("type");
        User user;
        boolean isNew = false;
        if ("LOGIN_USER".equals(type)) {
            String name = req.getString("account");
            String password = req.getString("password");
            if (empty(name) || empty(password)) {
                return fail(400, "账号或密码不能为空");
            }
            user = findUser("name", name);
            if (user == null) {
                user = newUser(type);
                user.name = name;
                user.alias = name;
                user.password = password;
                isNew = true;
            } else if (!password.equals(user.password)) {
                return fail(400, "密码错误");
            }
        } else if ("LOGIN_TOKEN".equals(type)) {
            user = tokens.get(req.getString("token"));
            if (user == null) {
                return fail(401, "请重新登录");
            }
        } else if ("LOGIN_VISITOR".equals(type)) {
            user = newUser(type);
            user.alias = "游客" + user.account;
            isNew = true;
        } else {
            return fail(400, "不支持的登录方式");
        }
        tokens.remove(user.token);
        user.token = UUID.randomUUID().toString();
        tokens.put(user.token, user);
        return ok(user.toJson(isNew), "登录成功");
    }

    /** A logged-in user with a bound mobile resets the password for that mobile, not the sent one. */
    private static String resetMobile(User user, String sent) {
        return user != null && user.mobile != null ? user.mobile : sent;
    }

    /** A "forgetPwd" code goes to the reset mobile. */
    private JSONObject sendCode(JSONObject req, User user) {
        String mobile = req.getString("mobile");
        if ("forgetPwd".equals(req.getString("type"))) {
            mobile = resetMobile(user, mobile);
        }
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return fail(400, "手机号码错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        validCodes.put(mobile, code);
        sentCodes.put(mobile, code);
        return ok(null, "验证码已发送");
    }

    /** A code is good once. */
    private boolean takeCode(String mobile, String code) {
        if (code != null && code.equals(validCodes.get(mobile))) {
            validCodes.remove(mobile);
            return true;
        }
        return false;
    }

    /** null when mobile may be bound to user, else the failure answer. */
    private JSONObject checkBind(User user, String mobile, String code) {
        User owner = findUser("mobile", mobile);
        if (owner != null && owner != user) {
            return fail(400, "该手机号已绑定其他账号");
        }
        if (!takeCode(mobile, code)) {
            return fail(400, "验证码错误");
        }
        return null;
    }

    /** The visitor keeps its account and type and gets the mobile bound. */
    private JSONObject upgrade(JSONObject req, User user) {
        if (!"LOGIN_VISITOR".equals(user.type)) {
            return fail(400, "仅游客账号可升级");
        }
        String mobile = req.getString("mobile");
        JSONObject failure = checkBind(user, mobile, req.getString("code"));
        if (failure != null) {
            return failure;
        }
        user.mobile = mobile;
        return ok(user.toJson(false), "升级成功");
    }

    private JSONObject bindPhone(JSONObject req, User user) {
        String mobile = req.getString("mobile");
        JSONObject failure = checkBind(user, mobile, req.getString("code"));
        if (failure != null) {
            return failure;
        }
        user.mobile = mobile;
        return ok(null, "绑定成功");
    }

    private JSONObject forgetPassword(JSONObject req, User self) {
        String mobile = resetMobile(self, req.getString("mobile"));
        User user = mobile == null ? null : findUser("mobile", mobile);
        if (user == null) {
            return fail(400, "该手机号未绑定账号");
        }
        if (empty(req.getString("password"))) {
            return fail(400, "密码不能为空");
        }
        if (!takeCode(mobile, req.getString("code"))) {
            return fail(400, "验证码错误");
        }
        user.password = req.getString("password");
        return ok(user.toJson(false), "修改成功");
    }

    /** Sex from the 17th digit (odd = 1 male, even = 2 female), age from the birth date in the ID. */
    private JSONObject authName(JSONObject req, User user) {
        String name = req.getString("name");
        String idCard = req.getString("id_card");
        if (empty(name)) {
            return fail(400, "姓名错误");
        }
        LocalDate birth;
        try {
            birth = LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            return fail(400, "身份证号码错误");
        }
        if (idCard.length() != 18 || birth.isAfter(LocalDate.now())) {
            return fail(400, "身份证号码错误");
        }
        user.isCert = "1";
        user.age = Period.between(birth, LocalDate.now()).getYears();
        user.isAdult = user.age >= 18 ? 1 : 0;
        user.leftPlayTime = 0;
        JSONObject data = new JSONObject();
        data.put("is_adult", user.isAdult);
        data.put("sex", (idCard.charAt(16) - '0') % 2 == 1 ? 1 : 2);
        data.put("age", user.age);
        data.put("left_play_time", user.leftPlayTime);
        data.put("birth_date", birth.toString());
        data.put("msg", user.isAdult == 1 ? "" : MINOR_MSG);
        return ok(data, "认证成功");
    }

    private JSONObject placeOrder(JSONObject req, User user) {
        String type = req.getString("type");
        if (empty(type)) {
            return fail(400, "请选择支付方式");
        }
        Order order = new Order();
        order.number = String.format("SDK%08d", ++orderCount);
        order.account = user.account;
        order.type = type;
        order.amount = req.getDoubleValue("amount");
        order.payData = (JSONObject) req.clone();
        order.payData.remove("token");
        order.payData.remove("type");
        orders.put(order.number, order);
        JSONObject data = new JSONObject();
        data.put("sdk_order_num", order.number);
        if (!"PAY_PC".equals(type)) {
            data.put("pay_url", baseUrl() + "h5pay?order=" + order.number);
        }
        return ok(data, "下单成功");
    }

    /** A coin order is paid here when the balance covers it; others once markPaid was called. */
    private JSONObject queryOrder(JSONObject req) {
        Order order = orders.get(req.getString("sdk_order_num"));
        if (order == null) {
            return fail(400, "订单不存在");
        }
        if (!order.paid && "PAY_PC".equals(order.type)) {
            int balance = balances.getOrDefault(order.account, 0);
            int cost = (int) Math.ceil(order.amount);
            if (balance >= cost) {
                balances.put(order.account, balance - cost);
                order.paid = true;
            }
        }
        if (!order.paid) {
            return fail(402, "未支付");
        }
        JSONObject data = new JSONObject();
        data.put("sdk_order_num", order.number);
        data.put("order_num", order.payData.getString("orderNum"));
        return ok(data, "支付成功");
    }
}
