// Stand-in for the SDK's account server (the game's sign-in, payment and tracking backend), run on this machine:
// one small HTTP server on 127.0.0.1:18080, state in memory, every answer computed from the request. Answers have
// the shape the app reads (see network.RequestSender): {"code":1,"info":...,"message":"..."} for a success, any other
// code for an error (the app compares -1000, -1001, -500, -501, -46, and "401" = AppConstants.errorCodeAuth).
// It uses org.json: inside the app's Robolectric host that is android-all's; to run main() alone, put the android-all
// jar on the class path next to the compiled classes.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountServer {

    public static final int PORT = Integer.getInteger("accountServer.port", 18080);

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Query parameters, decoded. */
        public final Map<String, String> params = new LinkedHashMap<>();
        public final String body;
        /** The Authorization header, or null. */
        public final String auth;
        private final String query;

        Request(String method, String path, String query, String body, String auth) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.auth = auth;
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    params.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        /** The body as a JSON object (empty when there is no body). */
        public JSONObject json() throws JSONException {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }

        /** The last segment of the path (the {id} of "/x/y/{id}"). */
        public String tail() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** Answers one request, normally with ok(...) or error(...). */
    interface Endpoint {
        String answer(Request request) throws Exception;
    }

    /** Every request received, oldest first. */
    public static final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    /** Endpoints by path; a key ending in "/*" takes any last path segment. Each job adds its own here. */
    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();

    static {
        ENDPOINTS.put("/sdk/manage/trackingid/*", AccountServer::trackingId);
        ENDPOINTS.put("/sdk/login", AccountServer::login);
        ENDPOINTS.put("/sdk/account/autologin", AccountServer::autoLogin);
        ENDPOINTS.put("/sdk/user/registerVtc", AccountServer::registerVtc);
        ENDPOINTS.put("/sdk/config/getconfigsyntax", AccountServer::configSyntax);
        ENDPOINTS.put("/sdk/loginfogame/createloginforgame", AccountServer::loginForGame);
        ENDPOINTS.put("/sdk/manage/check-game-packages", AccountServer::checkGamePackages);
        ENDPOINTS.put("/sdk/account/wapinfo", AccountServer::wapInfo);
        ENDPOINTS.put("/sdk/transaction/createorderpayment", AccountServer::createOrderPayment);
        ENDPOINTS.put("/sdk/app/activity", AccountServer::activity);
        ENDPOINTS.put("/sdk/transaction/gamepaymentiap", AccountServer::gamePaymentIap);
        ENDPOINTS.put("/sdk/config/getallconfig/*", AccountServer::allConfig);
        ENDPOINTS.put("/sdk/user/registerVtcByMobile", AccountServer::registerByMobile);
        ENDPOINTS.put("/sdk/user/changepassword", AccountServer::changePassword);
        ENDPOINTS.put("/sdk/user/resetpassbyemail", AccountServer::resetPasswordByEmail);
        ENDPOINTS.put("/sdk/user/resetpassbyotp", AccountServer::resetPasswordByOtp);
        ENDPOINTS.put("/sdk/app/firstinstall", AccountServer::firstInstall);
        ENDPOINTS.put("/pushnoti/push-notice/comfirm-notice-reveive", AccountServer::confirmNotice);
    }

    /** Signed-in sessions: access token -> account name (the login endpoints fill it, others check it). */
    public static final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());

    /** One account as the server keeps it. */
    public static final class Account {
        public final int id;
        public final String name;
        /** The password's MD5 (lowercase hex), which is what the app sends at login; "" for a social-only account. */
        public String passwordMd5;
        public String email = "";
        public String mobile = "";
        /** A login also needs a one-time code: -1000 while none is given, -1001 for a wrong one. */
        public boolean otpRequired;
        /** The linked social identity, "oauthSystemId:providerUserId" (3 Facebook, 2 Google), or "". */
        public String social = "";
        /** Logins the game reported (createloginforgame). */
        public int gameLogins;

        Account(int id, String name, String passwordMd5) {
            this.id = id;
            this.name = name;
            this.passwordMd5 = passwordMd5;
        }
    }

    /** Accounts by name, shared by every account endpoint. */
    public static final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    /** One-time codes the stand-in "sent" (printed): account name -> code. */
    public static final Map<String, String> otpCodes = Collections.synchronizedMap(new HashMap<>());
    /** Tokens the social providers would vouch for: provider's token -> provider's user id. */
    public static final Map<String, String> socialTokens = Collections.synchronizedMap(new HashMap<>());
    private static final AtomicInteger NEXT_ID = new AtomicInteger(100000);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the tracking-id answer tells the app to show (1 = show). */
    public static int showGoogleButton = 1;
    public static int showFacebookButton = 1;
    /** The reCAPTCHA site key; empty = the app skips the reCAPTCHA step. */
    public static String recaptchaSiteKey = "";

    private static HttpServer server;

    private AccountServer() {
    }

    /** Starts the server once; later calls leave the running one. Its threads are daemons. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        final HttpServer[] created = new HttpServer[1];
        final IOException[] failure = new IOException[1];
        // The server's dispatcher thread takes the daemon state of the thread that starts it.
        Thread starter = new Thread(() -> {
            try {
                created[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                created[0].createContext("/", AccountServer::handle);
                created[0].setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "AccountServer");
                    thread.setDaemon(true);
                    return thread;
                }));
                created[0].start();
            } catch (IOException e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (created[0] == null) {
            throw new IllegalStateException("AccountServer cannot listen on 127.0.0.1:" + PORT, failure[0]);
        }
        server = created[0];
        System.out.println("AccountServer listening on http://127.0.0.1:" + PORT + "/");
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    public static String ok(Object info) throws JSONException {
        return new JSONObject().put("code", 1).put("info", info == null ? JSONObject.NULL : info)
                .put("message", "Success").toString();
    }

    public static String error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("info", JSONObject.NULL).put("message", message).toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(), body,
                exchange.getRequestHeaders().getFirst("Authorization"));
        requests.add(request);
        System.out.println("AccountServer " + request);
        Endpoint endpoint = ENDPOINTS.get(request.path);
        if (endpoint == null) {
            endpoint = ENDPOINTS.get(request.path.substring(0, request.path.lastIndexOf('/') + 1) + "*");
        }
        int status = 200;
        String answer;
        try {
            if (endpoint == null) {
                status = 404;
                answer = error(-404, "Unknown path " + request.path);
            } else {
                answer = endpoint.answer(request);
            }
        } catch (Exception e) {
            status = 500;
            answer = "{\"code\":-99,\"info\":null,\"message\":\"Server error\"}";
            e.printStackTrace();
        }
        System.out.println("AccountServer -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    // GET /sdk/manage/trackingid/{clientId}: the game's tracking settings, derived from its client id.
    private static String trackingId(Request request) throws JSONException {
        String clientId = request.tail();
        if (clientId.isEmpty() || clientId.equals("null")) {
            return error(-404, "Unknown client id " + clientId);
        }
        JSONObject conversion = new JSONObject().put("conversionId", "AW-" + clientId)
                .put("label", "install-" + clientId).put("value", "1");
        return ok(new JSONObject().put("gaTrackingId", "UA-" + clientId + "-1")
                .put("showGoogleButton", showGoogleButton).put("showFacebookButton", showFacebookButton)
                .put("sitekeyRecapchaAndroid", recaptchaSiteKey).put("conversion", conversion));
    }

    /** Adds an account under the next id; passwordMd5 is what the app sends as the password at login. */
    public static Account addAccount(String name, String passwordMd5) {
        Account account = new Account(NEXT_ID.incrementAndGet(), name, passwordMd5);
        accounts.put(name, account);
        return account;
    }

    /** Lowercase hex MD5, as the app's Md5Util. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "Sends" a new 6-digit code to the account (prints it) and keeps it for the check. */
    public static String sendOtp(Account account) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        otpCodes.put(account.name, code);
        System.out.println("AccountServer OTP for " + account.name + " (mobile " + account.mobile + "): " + code);
        return code;
    }

    /** Opens a session for the account and answers the login fields the app keeps. */
    public static String loginAnswer(Account account) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account.name);
        sessions.put("b" + token, account.name);
        return ok(accountInfo(account, token));
    }

    private static JSONObject accountInfo(Account account, String token) throws JSONException {
        return new JSONObject().put("accessToken", token).put("billingAccessToken", "b" + token)
                .put("expiration", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 86400))
                .put("accountId", account.id).put("accountName", account.name).put("email", account.email)
                .put("mobile", account.mobile).put("userStatus", 1).put("avatarUrl", "").put("gameVersion", "1.0");
    }

    private static boolean validName(String name) {
        return name.matches("[A-Za-z0-9_.]{4,30}");
    }

    // GET /sdk/login?username=&password=<MD5>&secure_type=&secure_code=...: a password login; with authen_social=1,
    // access_token = the provider's token, oauth_system_id = 3 (Facebook) or 2 (Google), username = the name for a new
    // account (none yet: -500; taken or not allowed: -501). An account with otpRequired also needs secure_code.
    private static String login(Request request) throws JSONException {
        Map<String, String> params = request.params;
        Account account;
        if ("1".equals(params.get("authen_social"))) {
            String user = socialTokens.get(params.getOrDefault("access_token", ""));
            if (user == null) {
                return error(-2, "The social sign-in was not accepted");
            }
            String social = params.get("oauth_system_id") + ":" + user;
            account = null;
            synchronized (accounts) {
                for (Account each : accounts.values()) {
                    account = social.equals(each.social) ? each : account;
                }
                String name = params.getOrDefault("username", "");
                if (account == null && name.isEmpty()) {
                    return error(-500, "Choose an account name");
                } else if (account == null && (!validName(name) || accounts.containsKey(name))) {
                    return error(-501, "The account name " + name + " is taken or not allowed, choose another");
                } else if (account == null) {
                    account = addAccount(name, "");
                    account.social = social;
                }
            }
        } else {
            account = accounts.get(params.getOrDefault("username", ""));
            String password = params.getOrDefault("password", "");
            if (account == null || password.isEmpty() || !password.equalsIgnoreCase(account.passwordMd5)) {
                return error(-2, "Wrong account name or password");
            }
        }
        if (account.otpRequired) {
            String code = params.getOrDefault("secure_code", "");
            if (code.isEmpty()) {
                sendOtp(account);
                return error(-1000, "Enter the OTP code sent to your phone");
            }
            if (!params.getOrDefault("secure_type", "").matches("[12]") || !code.equals(otpCodes.get(account.name))) {
                return error(-1001, "Wrong OTP code");
            }
            otpCodes.remove(account.name);
        }
        return loginAnswer(account);
    }

    // POST /sdk/account/autologin?username=&access_token=, "Authorization: Bearer <token>", body {accountId, ...}:
    // a live session of that account logs in again under the same token.
    private static String autoLogin(Request request) throws JSONException {
        String token = request.auth == null ? "" : request.auth.replaceFirst("^Bearer ", "");
        String name = sessions.get(token);
        Account account = name == null ? null : accounts.get(name);
        if (account == null || account.id != request.json().optInt("accountId", -1)) {
            return error(401, "The session has ended, please log in");
        }
        return ok(accountInfo(account, token));
    }

    // POST /sdk/user/registerVtc {accountName, password (plain), email, capchaToken, ...}: a new account; the password is
    // kept as the MD5 the login sends. With a reCAPTCHA site key set, the captcha token is required.
    private static String registerVtc(Request request) throws JSONException {
        JSONObject body = request.json();
        String name = body.optString("accountName").trim();
        String password = body.optString("password");
        if (!recaptchaSiteKey.isEmpty() && body.optString("capchaToken").isEmpty()) {
            return error(-3, "The reCAPTCHA check is missing");
        } else if (!validName(name)) {
            return error(-4, "An account name has 4 to 30 letters, digits, '_' or '.'");
        } else if (password.length() < 6 || password.length() > 18) {
            return error(-5, "A password has 6 to 18 characters");
        }
        synchronized (accounts) {
            if (accounts.containsKey(name)) {
                return error(-6, "The account name " + name + " already exists");
            }
            Account account = addAccount(name, md5(password));
            account.email = body.optString("email");
            return ok(new JSONObject().put("accountId", account.id).put("accountName", name)
                    .put("description", "Account " + name + " registered"));
        }
    }

    // GET /sdk/config/getconfigsyntax[?accountname=]: the one-time-code guide, [{"configKey","configValue" (HTML)}];
    // for a known account it names where the code goes and "sends" one when none is pending.
    private static String configSyntax(Request request) throws JSONException {
        Account account = accounts.get(request.params.getOrDefault("accountname", ""));
        String guide = "Enter the OTP code from SMS or from the authenticator app";
        if (account != null) {
            if (!otpCodes.containsKey(account.name)) {
                sendOtp(account);
            }
            String mobile = account.mobile;
            guide = "Enter the OTP code sent to <b>***" + mobile.substring(Math.max(0, mobile.length() - 3))
                    + "</b> for <b>" + account.name + "</b>";
        }
        return ok(new JSONArray().put(new JSONObject().put("configKey", "OTP_GUIDE").put("configValue", guide)));
    }

    // POST /sdk/loginfogame/createloginforgame {accountName, clientId, deviceToken, ...}: records the account's game login.
    private static String loginForGame(Request request) throws JSONException {
        Account account = accounts.get(request.json().optString("accountName"));
        if (account == null) {
            return error(-2, "Unknown account");
        }
        account.gameLogins++;
        return ok(new JSONObject().put("accountName", account.name).put("logins", account.gameLogins));
    }

    // Password and phone registration. Configs by key for /sdk/config/getallconfig/{key}, as [{configKey, configValue}];
    // registrations by phone in progress: the sign handed out ("extend") -> "phone:the step that must bring it back".
    public static final Map<String, String> configs = Collections.synchronizedMap(new HashMap<>());
    public static final Map<String, String> phoneSigns = Collections.synchronizedMap(new HashMap<>());

    static {
        configs.put("DESCRIPTION_DK", "Nhập mã OTP gồm 6 chữ số đã gửi tới <b>số SMS plus</b> để kích hoạt tài khoản");
    }

    // GET /sdk/config/getallconfig/{key}: one config value of the SDK.
    private static String allConfig(Request request) throws JSONException {
        String value = configs.get(request.tail());
        if (value == null) {
            return error(-404, "No config " + request.tail());
        }
        return ok(new JSONArray().put(new JSONObject().put("configKey", request.tail()).put("configValue", value)));
    }

    private static String newSign(String phone, int step) {
        String sign = UUID.randomUUID().toString();
        phoneSigns.put(sign, phone + ":" + step);
        return sign;
    }

    // POST /sdk/user/registerVtcByMobile {accountName (the phone), step, capchaToken, otp, sign, password (plain)}:
    // step 1 checks the number and "sends" a code to it, step 2 checks the code, step 3 creates the account named by
    // the number with the password (kept as its MD5); steps 1 and 2 answer the sign the next step must bring back.
    private static String registerByMobile(Request request) throws JSONException {
        JSONObject body = request.json();
        String phone = body.optString("accountName").trim();
        int step = body.optInt("step");
        String sign = body.optString("sign");
        if (!phone.matches("0[0-9]{9,10}")) {
            return error(-4, "Enter a mobile number of 10 or 11 digits starting with 0");
        } else if (accounts.containsKey(phone)) {
            return error(-46, "The number " + phone + " is already registered");
        } else if (step == 1) {
            if (!recaptchaSiteKey.isEmpty() && body.optString("capchaToken").isEmpty()) {
                return error(-3, "The reCAPTCHA check is missing");
            }
            String using = "";
            synchronized (accounts) {
                for (Account each : accounts.values()) {
                    using = phone.equals(each.mobile) ? each.name : using;
                }
            }
            Account pending = new Account(0, phone, "");
            pending.mobile = phone;
            sendOtp(pending);
            return ok(new JSONObject().put("extend", newSign(phone, 2)).put("accountUsingMobile", using));
        } else if (!(phone + ":" + step).equals(phoneSigns.get(sign))) {
            return error(-7, "The registration has expired, please start again");
        } else if (step == 2 && !body.optString("otp").equals(otpCodes.get(phone))) {
            return error(-1001, "Wrong OTP code");
        } else if (step == 2) {
            otpCodes.remove(phone);
            phoneSigns.remove(sign);
            return ok(new JSONObject().put("extend", newSign(phone, 3)));
        }
        String password = body.optString("password");
        if (password.length() < 6 || password.length() > 18) {
            return error(-5, "A password has 6 to 18 characters");
        }
        synchronized (accounts) {
            if (phoneSigns.remove(sign) == null || accounts.containsKey(phone)) {
                return error(-46, "The number " + phone + " is already registered");
            }
            Account account = addAccount(phone, md5(password));
            account.mobile = phone;
            return ok(new JSONObject().put("accountId", account.id).put("accountName", phone)
                    .put("description", "Account " + phone + " registered"));
        }
    }

    // POST /sdk/user/changepassword {accountName, oldPassword, newPassword (plain), secureType (1 SMS, 2 app), secureCode}:
    // a wrong code "sends" a new one, which the next try must bring.
    private static String changePassword(Request request) throws JSONException {
        JSONObject body = request.json();
        Account account = accounts.get(body.optString("accountName"));
        String newPassword = body.optString("newPassword");
        if (account == null || !md5(body.optString("oldPassword")).equals(account.passwordMd5)) {
            return error(-2, "Wrong account name or current password");
        } else if (newPassword.length() < 6 || newPassword.length() > 18) {
            return error(-5, "A password has 6 to 18 characters");
        } else if (!body.optString("secureType").matches("[12]")
                || !body.optString("secureCode").equals(otpCodes.get(account.name))) {
            sendOtp(account);
            return error(-1001, "Wrong OTP code, a new one was sent");
        }
        otpCodes.remove(account.name);
        account.passwordMd5 = md5(newPassword);
        return ok(new JSONObject().put("accountName", account.name));
    }

    // POST /sdk/user/resetpassbyemail {accountName, email}: mails (prints) a new password when the e-mail is the account's.
    private static String resetPasswordByEmail(Request request) throws JSONException {
        JSONObject body = request.json();
        Account account = accounts.get(body.optString("accountName"));
        String email = body.optString("email").trim();
        if (account == null) {
            return error(-2, "Unknown account " + body.optString("accountName"));
        } else if (email.isEmpty() || !email.equalsIgnoreCase(account.email)) {
            return error(-8, "The e-mail is not the one of the account");
        }
        String password = String.format("%08d", RANDOM.nextInt(100000000));
        account.passwordMd5 = md5(password);
        System.out.println("AccountServer mail to " + account.email + ": the new password of " + account.name + " is " + password);
        return ok(new JSONObject().put("accountName", account.name).put("email", account.email));
    }

    // POST /sdk/user/resetpassbyotp {accountName, secureCode, secureType, password (the new one, plain)}: the code is the
    // one "sent" for the account (the guide request /sdk/config/getconfigsyntax?accountname= sends one).
    private static String resetPasswordByOtp(Request request) throws JSONException {
        JSONObject body = request.json();
        Account account = accounts.get(body.optString("accountName"));
        String password = body.optString("password");
        if (account == null) {
            return error(-2, "Unknown account " + body.optString("accountName"));
        } else if (password.length() < 6 || password.length() > 18) {
            return error(-5, "A password has 6 to 18 characters");
        } else if (!body.optString("secureCode").equals(otpCodes.get(account.name))) {
            return error(-1001, "Wrong OTP code");
        }
        otpCodes.remove(account.name);
        account.passwordMd5 = md5(password);
        return ok(new JSONObject().put("accountName", account.name));
    }

    // Payment. Packages on sale: the game's productId (package key) -> {Play product id ("content"), name,
    // price in VND}; orders created by createorderpayment: number -> {account, package key, state}.
    public static final Map<String, String[]> packages = Collections.synchronizedMap(new LinkedHashMap<>());
    public static final Map<String, String[]> orders = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Purchase tokens already confirmed -> the order they paid. */
    public static final Map<String, String> receipts = Collections.synchronizedMap(new HashMap<>());
    /** Tracking hits posted to /sdk/app/activity, oldest first. */
    public static final List<JSONObject> activities = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger NEXT_ORDER = new AtomicInteger(1000);

    static {
        packages.put("gold_100", new String[] {"com.weltabex.football.gold100", "100 Gold", "22000"});
        packages.put("gold_550", new String[] {"com.weltabex.football.gold550", "550 Gold", "109000"});
        packages.put("vip_month", new String[] {"com.weltabex.football.vipmonth", "VIP Month", "99000"});
    }

    /** The account of the request's session (the Bearer token, else the access_token parameter), or null. */
    private static String sessionAccount(Request request) {
        String token = request.auth != null ? request.auth.replaceFirst("^Bearer ", "") : request.params.get("access_token");
        return token == null ? null : sessions.get(token);
    }

    // GET /sdk/manage/check-game-packages?client_id=&package_id=&username=...: the package sold under that key.
    private static String checkGamePackages(Request request) throws JSONException {
        String key = request.params.getOrDefault("package_id", "");
        String[] item = packages.get(key);
        if (item == null) {
            return error(-46, "No package " + key + " is on sale in this game");
        }
        JSONObject pkg = new JSONObject().put("key", key).put("name", item[1]).put("content", item[0])
                .put("mappingKeyGoogle", item[0]).put("priceVnd", Integer.parseInt(item[2])).put("currency", "VND")
                .put("packageType", 1).put("packagePaymentType", 2);
        return ok(new JSONObject().put("inAppPurchase", new JSONObject().put("packages", new JSONArray().put(pkg))));
    }

    // POST /sdk/account/wapinfo?username=&access_token=: the signed-in account's web payment page.
    private static String wapInfo(Request request) throws JSONException {
        String account = sessionAccount(request);
        if (account == null) {
            return error(401, "Your session has expired, please sign in again");
        }
        return ok(new JSONObject().put("wapUrl", "http://127.0.0.1:" + PORT + "/wap/" + account));
    }

    // POST /sdk/transaction/createorderpayment?username=&access_token=... {packageId, ...}: a new numbered order.
    private static String createOrderPayment(Request request) throws JSONException {
        String account = sessionAccount(request);
        String key = request.json().optString("packageId");
        if (account == null) {
            return error(401, "Your session has expired, please sign in again");
        } else if (!packages.containsKey(key)) {
            return error(-46, "No package " + key + " is on sale in this game");
        }
        String number = "GP" + NEXT_ORDER.incrementAndGet();
        orders.put(number, new String[] {account, key, "created"});
        return ok(number);
    }

    // POST /sdk/app/activity {activityTypeExtend, accountName, orderNo, ...}: a tracking hit, recorded.
    private static String activity(Request request) throws JSONException {
        activities.add(request.json());
        return ok(null);
    }

    // POST /sdk/transaction/gamepaymentiap?username=&access_token= {uuid, receiptData (purchase token), productId,
    // serverGame, extendData, ...}: confirms the account's created order once, paid by a purchase of its package.
    private static synchronized String gamePaymentIap(Request request) throws JSONException {
        String account = sessionAccount(request);
        JSONObject body = request.json();
        String[] order = orders.get(body.optString("uuid"));
        String receipt = body.optString("receiptData");
        if (account == null) {
            return error(401, "Your session has expired, please sign in again");
        } else if (order == null || !order[0].equals(account)) {
            return error(-500, "Unknown order " + body.optString("uuid"));
        } else if (!order[2].equals("created") || receipts.containsKey(receipt)) {
            return error(-501, "The order or purchase was already confirmed");
        }
        String[] item = packages.get(order[1]);
        if (receipt.isEmpty() || !item[0].equals(body.optString("productId"))) {
            return error(-500, "The purchase does not pay order " + body.optString("uuid"));
        }
        order[2] = "confirmed";
        receipts.put(receipt, body.optString("uuid"));
        return ok(new JSONObject().put("Description", "You received " + item[1]).put("Amount", Integer.parseInt(item[2])));
    }

    // Tracking and push. Devices that reported an install, as "clientId/adsId".
    public static final java.util.Set<String> installedDevices = Collections.synchronizedSet(new java.util.HashSet<>());

    // GET /sdk/app/firstinstall?ads_id=&client_id=&bundle_id=&direct=: "0" the first time a device of the game asks, then "1".
    private static String firstInstall(Request request) throws JSONException {
        String device = request.params.get("client_id") + "/" + request.params.get("ads_id");
        return ok(installedDevices.add(device) ? "0" : "1");
    }

    // POST /pushnoti/push-notice/comfirm-notice-reveive {noticeId, accountId, type (RECEIVED / CLICKED), ...}: noted.
    private static String confirmNotice(Request request) throws JSONException {
        JSONObject body = request.json();
        return body.optString("type").isEmpty() ? error(-1, "No type") : ok(body.optString("noticeId"));
    }
}
