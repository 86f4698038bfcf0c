// Stand-in for the SDK's account server (the game's sign-in, payment and tracking backend), run on this machine:
// one small HTTP server on 127.0.0.1:18080, state in memory, every answer computed from the request. Answers have
// the shape the app reads (see network.RequestSender): {"code":1,"info":...,"message":"..."} for a success, any other
// code for an error (the app compares -1000, -1001, -500, -501, -46, and "401" = AppConstants.errorCodeAuth).
// It uses org.json: inside the app's Robolectric host that is android-all's; to run main() alone, put the android-all
// jar on the class path next to the compiled classes.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AccountServer {

    public static final int PORT = 18080;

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
    }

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
}
