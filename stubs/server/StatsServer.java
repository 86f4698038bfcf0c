/*
 * Stand-in for the game-controller library's statistics server (com.xj.gamesir.sdk: the "sdkinit"
 * status request and the "sdkGpadActive" usage report). Runs on 127.0.0.1:18081; the host app's
 * manifest meta-data gamesir_stats_url (HttpUtil.statsUrl) points the library at /api/event.php here.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests are POST "ALOG_DATA=" + Base64(form XOR key), the key repeating over the form's
 * characters (InputInterceptor.xorEncode). The form's fields (platform, event, param1..param8) are
 * decoded and kept in requests. "sdkinit" is answered with status, forbidden (the support mode
 * 0/1/2), connect (kinds, "hid" recommends HID), gamesirList (the recognised pads) and
 * limit_reconnect (above 0 stops further status requests); other events with status only. The
 * answer fields are static so a test or example can set them before the library asks.
 */
public class StatsServer {
    public static final int PORT = 18081;
    /** The protocol's key, as the library encodes with it. */
    private static final String XOR_KEY = "REPORT_XOR_KEY";

    public static volatile int status = 1;
    public static volatile int forbidden = 2;
    public static volatile String connect = "[\"ble\"]";
    public static volatile String gamesirList =
            "[{\"driveName\":\"Test Pad\",\"keyName\":\"test pad\",\"vid\":\"1234\",\"pid\":\"5678\"}]";
    public static volatile int limitReconnect = 0;
    /** Decoded request forms, oldest first. */
    public static final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", StatsServer::handle);
        server.start();
    }

    /** The form inside an ALOG_DATA body, or null when the body is not one. */
    public static Map<String, String> decode(String body) throws IOException {
        if (!body.startsWith("ALOG_DATA=")) {
            return null;
        }
        String data = body.substring("ALOG_DATA=".length()).trim();
        if (data.indexOf('%') >= 0) {
            data = URLDecoder.decode(data, "UTF-8");
        }
        byte[] bytes = Base64.getDecoder().decode(data);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            form.append((char) ((bytes[i] ^ XOR_KEY.charAt(i % XOR_KEY.length())) & 0xFF));
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : form.toString().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return fields;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> fields = "POST".equals(exchange.getRequestMethod()) ? decode(readBody(exchange.getRequestBody())) : null;
            if (fields == null) {
                answer = "{\"status\":0}";
            } else {
                requests.add(fields);
                answer = "sdkinit".equals(fields.get("event"))
                        ? "{\"status\":" + status + ",\"forbidden\":" + forbidden + ",\"connect\":" + connect
                        + ",\"gamesirList\":" + gamesirList + ",\"limit_reconnect\":" + limitReconnect + "}"
                        : "{\"status\":" + status + "}";
            }
        } catch (IllegalArgumentException e) {
            answer = "{\"status\":0}";
        }
        byte[] out = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }
}
