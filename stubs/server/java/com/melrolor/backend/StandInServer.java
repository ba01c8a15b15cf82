/*
 * Stand-in for the SDK's backend (the real servers can't be reached here). An HTTPS server on
 * 127.0.0.1:443 answering, by Host header and path, what the SDK sends to app/login/pay/h5api/ad
 * .gamesdk.example: accounts, SMS codes, logins, install/click/record/role reports, unread counts,
 * version check, real-name check, share content, order state and APK downloads. Every answer is
 * computed from the request and from what the server was told before (earlier requests or a test's
 * setters); every request is recorded so a test can assert what was sent. Its certificate is
 * stubs/server/server.p12; clients trust stubs/server/truststore.p12 and resolve the names through
 * stubs/server/hosts.
 */
package com.melrolor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class StandInServer {
    public static final String DOMAIN = ".gamesdk.example";
    public static final String PASSWORD = "gamesdk-stub";
    /** Overrides the keystore path; default stubs/server/server.p12 under the working directory. */
    public static final String KEYSTORE_PROPERTY = "gamesdk.stub.keystore";
    private static final Set<String> HOSTS =
            new HashSet<>(Arrays.asList("app", "login", "pay", "h5api", "ad"));
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static StandInServer running;

    /** One request as received: host is the short name (app, login, ...), params the body JSON or query. */
    public static final class Request {
        public final String method, host, path, query, body;
        public final JSONObject params;

        Request(String method, String host, String path, String query, String body, JSONObject params) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
            this.params = params;
        }

        /** A sent field as text, or null when absent. */
        public String get(String key) {
            return params == null || !params.has(key) ? null : String.valueOf(params.opt(key));
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private static final class Account {
        String userId, userName, password, source, openid, unionid, nickname, headimgurl;
        String realName, idCard;
        boolean verified;
    }

    private final String signKey;
    private HttpsServer server;
    private ExecutorService executor;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();      // user_name or source|openid
    private final Map<String, Account> byId = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String[]> realNameSettings = new HashMap<>();
    private final Map<String, Integer> unread = new HashMap<>();
    private final Set<String> paidOrders = new HashSet<>();
    private final Map<String, byte[]> downloads = new HashMap<>();
    private int nextUserId = 100001;
    private String installChannel = "";
    private String qqAppId = "-1", wxAppId = "-1", wxAppSecret = "-1";
    private JSONObject latestVersion, shareContent;

    private StandInServer(String signKey) {
        this.signKey = signKey;
    }

    /**
     * Starts a server on 127.0.0.1:443 checking signs with signKey (the game's gzyx_sign); one
     * still running from before is stopped first.
     */
    public static synchronized StandInServer start(String signKey) throws Exception {
        if (running != null) running.stop();
        StandInServer s = new StandInServer(signKey);
        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", s::serve);
        server.bind(new InetSocketAddress("127.0.0.1", 443), 50);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(s.executor);
        server.start();
        s.server = server;
        running = s;
        return s;
    }

    public void stop() {
        synchronized (StandInServer.class) {
            if (server == null) return;
            server.stop(0);
            executor.shutdownNow();
            server = null;
            if (running == this) running = null;
        }
    }

    /*
     * TLS by the JVM's first TLS provider. Under Robolectric that is Conscrypt, and then Conscrypt
     * also serves: the JDK's own TLS server would draw its key-exchange primitives from Conscrypt
     * (its X25519 generator refuses the JDK's parameters) and its classes fail to initialise while
     * Conscrypt is first. Without Conscrypt it is the JDK's SunJSSE.
     */
    private static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY, "stubs/server/server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[0], null);
        return ctx;
    }

    // ---- what a test tells the server beforehand ----

    /** Registers an account as AccountLogin/login would; answers its user_id. */
    public synchronized String addAccount(String userName, String password) {
        Account a = newAccount(userName, "ANDROIDSDK");
        a.password = password;
        a.nickname = userName;
        return a.userId;
    }

    /** Real-name settings answered at login (idcard_status, idcard_force_verify) for a user_name, or an openid. */
    public synchronized void setRealName(String userNameOrOpenid, String status, String force) {
        realNameSettings.put(userNameOrOpenid, new String[]{status, force});
    }

    public synchronized void setInstallChannel(String channelId) {
        installChannel = channelId == null ? "" : channelId;
    }

    public synchronized void setAppSetting(String qqAppid, String wxAppid, String wxAppsecret) {
        qqAppId = qqAppid;
        wxAppId = wxAppid;
        wxAppSecret = wxAppsecret;
    }

    public synchronized void setUnreadCount(String userId, int count) {
        unread.put(userId, count);
    }

    /**
     * The latest version answered by /Version/lastest; version null clears it, a null downloadUrl
     * or updateContent leaves that field out.
     */
    public synchronized void setLatestVersion(String version, String downloadUrl, String updateContent, int forceUpdate) {
        if (version == null) {
            latestVersion = null;
            return;
        }
        latestVersion = new JSONObject();
        put(latestVersion, "version", version);
        if (downloadUrl != null) put(latestVersion, "download_url", downloadUrl);
        if (updateContent != null) put(latestVersion, "update_content", updateContent);
        put(latestVersion, "force_update", forceUpdate);
    }

    /** Share content answered in data under title, description, image, url, share_text, download_url; title null clears it. */
    public synchronized void setShareContent(String title, String description, String image, String url,
                                             String shareText, String downloadUrl) {
        if (title == null) {
            shareContent = null;
            return;
        }
        shareContent = new JSONObject();
        put(shareContent, "title", title);
        put(shareContent, "description", description);
        put(shareContent, "image", image);
        put(shareContent, "url", url);
        put(shareContent, "share_text", shareText);
        put(shareContent, "download_url", downloadUrl);
    }

    public synchronized void markOrderPaid(String orderId) {
        paidOrders.add(orderId);
    }

    /** Serves bytes at /download/&lt;name&gt;.apk on every host; answers the app-host URL. */
    public synchronized String putDownload(String name, byte[] bytes) {
        String file = name.endsWith(".apk") ? name : name + ".apk";
        downloads.put(file, bytes.clone());
        return "https://app" + DOMAIN + "/download/" + file;
    }

    // ---- what a test reads back ----

    /** The code last sent by /Sms/smsSend to that number and not yet used, or null. */
    public synchronized String lastCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized String userId(String userName) {
        Account a = accounts.get(userName);
        return a == null ? null : a.userId;
    }

    public synchronized String password(String userName) {
        Account a = accounts.get(userName);
        return a == null ? null : a.password;
    }

    public synchronized boolean isVerified(String userId) {
        Account a = byId.get(userId);
        return a != null && a.verified;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests to a path, given as "/AccountLogin/login" or with its host "/login/AccountLogin/login". */
    public synchronized List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path) || ("/" + r.host + r.path).equals(path)) out.add(r);
        }
        return out;
    }

    public synchronized Request last(String path) {
        List<Request> matching = requests(path);
        return matching.isEmpty() ? null : matching.get(matching.size() - 1);
    }

    /** The control_code of every /appClick/click, in order. */
    public synchronized List<String> clickCodes() {
        List<String> out = new ArrayList<>();
        for (Request r : requests("/ad/appClick/click")) out.add(r.get("control_code"));
        return out;
    }

    // ---- serving ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            host = host.endsWith(DOMAIN) ? host.substring(0, host.length() - DOMAIN.length()) : host;
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] raw = readAll(ex.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            JSONObject params = null;
            if (query != null && body.isEmpty()) {
                params = parseQuery(query);
            } else if (!body.trim().isEmpty()) {
                try {
                    params = new JSONObject(body);
                } catch (JSONException e) {
                    params = null;
                }
            } else {
                params = new JSONObject();
            }
            Request req = new Request(ex.getRequestMethod(), host, path, query, body, params);
            byte[] bytes;
            int status = 200;
            String type = "application/json; charset=utf-8";
            synchronized (this) {
                requests.add(req);
                if (!HOSTS.contains(host)) {
                    status = 404;
                    bytes = utf8(refuse("未知主机 " + host));
                } else if (path.startsWith("/download/") && downloads.containsKey(path.substring(10))) {
                    bytes = downloads.get(path.substring(10));
                    type = "application/vnd.android.package-archive";
                } else if (params == null) {
                    bytes = utf8(refuse("参数错误"));
                } else {
                    JSONObject answer = route(host, path, params);
                    if (answer == null) {
                        status = 404;
                        answer = refuse("接口不存在");
                    }
                    bytes = utf8(answer);
                }
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String host, String path, JSONObject p) {
        switch (host + path) {
            case "app/InstallData/userInstall":
                if (!signed(p, "game_id", "channel_id", "device_id")) return badSign();
                return put(ok("成功"), "channel_id", installChannel);
            case "app/AppInit/dynamicInitData": {
                JSONObject setting = new JSONObject();
                put(setting, "qq_appid", qqAppId);
                put(setting, "wx_appid", wxAppId);
                put(setting, "wx_appsecret", wxAppSecret);
                return put(ok("成功"), "data", put(new JSONObject(), "app_setting", setting));
            }
            case "ad/appClick/click":
                return ok("成功");
            case "login/AccountLogin/login":
                return accountLogin(p);
            case "login/AuthLogin/login":
                return authLogin(p);
            case "login/Account/changePassword":
                return changePassword(p);
            case "login/Sms/smsSend":
                return smsSend(p);
            case "app/GameClientData/record":
                return put(ok("上报成功"), "data", copy(p));
            case "h5api/Player/iosSdkCreateRole":
                if (str(p, "role_id").isEmpty()) return refuse("缺少角色ID");
                return put(ok("创建角色成功"), "data", copy(p));
            case "login/Message/userunreadMsgNum": {
                Integer n = unread.get(str(p, "user_id"));
                return put(ok("成功"), "data", n == null ? 0 : n);
            }
            case "app/Version/lastest":
                return latestVersion();
            case "app/AuthIdCard/auth":
                return authIdCard(p);
            case "app/Share/shareContent":
                if (shareContent == null) return refuse("暂无分享内容");
                return put(ok("成功"), "data", copy(shareContent));
            case "app/payOrder/getOrderStateById": {
                if (!signed(p, "order_id", "user_id", "timestamp")) return badSign();
                JSONObject data = new JSONObject();
                put(data, "order_id", str(p, "order_id"));
                put(data, "status", paidOrders.contains(str(p, "order_id")) ? "1" : "0");
                return put(ok("成功"), "data", data);
            }
            default:
                return null;
        }
    }

    private JSONObject accountLogin(JSONObject p) {
        if (!signed(p, "user_name", "game_id", "channel_id", "source")) return badSign();
        String name = str(p, "user_name");
        String password = str(p, "user_password");
        if (name.isEmpty()) return refuse("请输入账号");
        if (password.isEmpty()) return refuse("请输入密码");
        Account a = accounts.get(name);
        if ("1".equals(str(p, "is_login"))) {
            if (a == null) return refuse("账号不存在");
            if (!a.password.equals(password)) return refuse("密码错误");
            return userAnswer(a, false, p, "登录成功");
        }
        if (!"0".equals(str(p, "is_login"))) return refuse("参数错误");
        if (a != null) return refuse("该账号已被注册");
        if (PHONE.matcher(name).matches()) {
            String code = str(p, "verify_code");
            if (code.isEmpty()) return put(refuse("请先获取短信验证码"), "res_code", 10);
            if (!code.equals(smsCodes.get(name))) return refuse("验证码错误");
            smsCodes.remove(name);
        }
        a = newAccount(name, str(p, "source").isEmpty() ? "ANDROIDSDK" : str(p, "source"));
        a.password = password;
        a.nickname = name;
        return userAnswer(a, true, p, "注册成功");
    }

    private JSONObject authLogin(JSONObject p) {
        if (!signed(p, "openid", "game_id", "channel_id", "source")) return badSign();
        String openid = str(p, "openid");
        String source = str(p, "source");
        if (openid.isEmpty()) return refuse("缺少openid");
        if (source.isEmpty()) return refuse("缺少登录方式");
        Account a = accounts.get(source + "|" + openid);
        boolean created = a == null;
        if (created) {
            a = newAccount(source + "|" + openid, source);
            a.userName = "";
            a.openid = openid;
            a.unionid = str(p, "unionid").isEmpty() ? md5(source + "|" + openid) : str(p, "unionid");
        }
        if (!str(p, "nickname").isEmpty()) a.nickname = str(p, "nickname");
        if (!str(p, "headimgurl").isEmpty()) a.headimgurl = str(p, "headimgurl");
        return userAnswer(a, created, p, "登录成功");
    }

    private JSONObject changePassword(JSONObject p) {
        if (!signed(p, "user_name", "verify_code")) return badSign();
        String name = str(p, "user_name");
        Account a = accounts.get(name);
        if (a == null) return refuse("账号不存在");
        String code = str(p, "verify_code");
        if (code.isEmpty()) return refuse("请输入验证码");
        if (!code.equals(smsCodes.get(name))) return refuse("验证码错误");
        if (str(p, "new_user_password").isEmpty()) return refuse("请输入新密码");
        smsCodes.remove(name);
        a.password = str(p, "new_user_password");
        return userAnswer(a, false, p, "密码修改成功");
    }

    private JSONObject smsSend(JSONObject p) {
        if (!signed(p, "user_name", "timestamp", "game_id")) return badSign();
        String phone = str(p, "user_name");
        if (!PHONE.matcher(phone).matches()) return refuse("手机号码格式错误");
        // A real SMS endpoint texts the code to the phone, but here nothing is sent: a six-digit
        // code from 100000 to 999999 is only kept for that number, replacing any earlier unused
        // one, so that a later register or password change can match it and lastCode can read it.
        smsCodes.put(phone, String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)));
        return ok("验证码已发送");
    }

    private JSONObject latestVersion() {
        if (latestVersion == null) return refuse("已是最新版本");
        JSONObject answer = ok("有新版本");
        for (Iterator<String> it = latestVersion.keys(); it.hasNext(); ) {
            String k = it.next();
            put(answer, k, latestVersion.opt(k));
        }
        return put(answer, "data", copy(latestVersion));
    }

    private JSONObject authIdCard(JSONObject p) {
        if (!signed(p, "name", "id_card")) return badSign();
        Account a = byId.get(str(p, "user_id"));
        if (a == null) return refuse("用户不存在");
        String name = str(p, "name").trim();
        if (name.isEmpty()) return refuse("请输入真实姓名");
        String reason = idCardProblem(str(p, "id_card").trim().toUpperCase());
        if (reason != null) return refuse(reason);
        a.verified = true;
        a.realName = name;
        a.idCard = str(p, "id_card").trim().toUpperCase();
        return ok("认证成功");
    }

    /** Null when the number is a plausible mainland ID number, else why not. */
    static String idCardProblem(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return "身份证号码格式错误";
        if (id.charAt(0) < '1' || id.charAt(0) > '8') return "身份证号码地区码错误";
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14),
                    DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT));
            if (birth.getYear() < 1900 || birth.isAfter(LocalDate.now())) return "身份证号码出生日期错误";
        } catch (DateTimeParseException e) {
            return "身份证号码出生日期错误";
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) return "身份证号码校验位错误";
        return null;
    }

    private Account newAccount(String key, String source) {
        Account a = new Account();
        a.userId = String.valueOf(nextUserId++);
        a.userName = key;
        a.source = source;
        a.unionid = "";
        a.nickname = "";
        a.headimgurl = "";
        accounts.put(key, a);
        byId.put(a.userId, a);
        return a;
    }

    private JSONObject userAnswer(Account a, boolean created, JSONObject p, String message) {
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        String[] realName = realNameSettings.get(a.openid != null ? a.openid : a.userName);
        JSONObject u = new JSONObject();
        put(u, "user_id", a.userId);
        put(u, "nickname", a.nickname);
        put(u, "headimgurl", a.headimgurl);
        put(u, "game_url", "https://h5api" + DOMAIN + "/Game/index?game_id=" + str(p, "game_id")
                + "&user_id=" + a.userId);
        put(u, "source", a.source);
        put(u, "is_register", created);
        put(u, "unionid", a.unionid);
        put(u, "timestamp", now);
        put(u, "sign", md5(a.userId + now + signKey));
        put(u, "verifytime", now);
        put(u, "verifysign", md5(a.userId + "|" + now + "|" + signKey));
        put(u, "idcard_status", realName == null || a.verified ? "0" : realName[0]);
        put(u, "idcard_force_verify", realName == null || a.verified ? "0" : realName[1]);
        JSONObject answer = ok(message);
        for (Iterator<String> it = u.keys(); it.hasNext(); ) {
            String k = it.next();
            put(answer, k, u.opt(k));
        }
        return put(answer, "data", u);
    }

    /** The request sign: lowercase hex MD5 of the named fields (absent ones as "null", as the SDK concatenates) and the key. */
    private boolean signed(JSONObject p, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) sb.append(p.has(f) ? String.valueOf(p.opt(f)) : "null");
        return md5(sb.append(signKey).toString()).equals(str(p, "sign"));
    }

    // ---- small helpers ----

    private static JSONObject ok(String message) {
        return envelope(1, message, new JSONObject());
    }

    private static JSONObject refuse(String message) {
        return envelope(0, message, new JSONObject());
    }

    private static JSONObject badSign() {
        return refuse("签名错误");
    }

    private static JSONObject envelope(int code, String message, Object data) {
        JSONObject o = new JSONObject();
        put(o, "res_code", code);
        put(o, "err_msg", message);
        put(o, "msg", message);
        return put(o, "data", data);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JSONObject p, String key) {
        Object v = p.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    private static JSONObject parseQuery(String query) {
        JSONObject o = new JSONObject();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            put(o, decode(k), decode(v));
        }
        return o;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] utf8(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
