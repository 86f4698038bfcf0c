/*
 * Every public call form funnels into execute, which resolves the address and runs the HTTP
 * exchange on a shared pool thread. deliver then sorts the JSON answer into success or error, and
 * fail covers a missing address, an I/O failure or unreadable text. Each outcome is posted through
 * a main-looper Handler, so the ActionCallback runs on the UI thread whichever pool thread
 * finished. Instances share only the static executor; each holds its own callback.
 */
package network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbetor.intecom.vtc.common.Common;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callbacks.ActionCallback;
import model.types.ActionType;

/**
 * Sends the SDK's requests to the account server over HTTP, off the UI thread, and reports each
 * answer to the ActionCallback on the UI thread.
 * <p>
 * The server answers {"code":..., "info":..., "message":...}. Code 1 (with HTTP 2xx) is a success:
 * onPostExecuteSuccess(type, info, whole answer), info as text (object, array or plain value).
 * Anything else is an error: onPostExecuteError(type, code, message, info, whole answer), the code
 * being the answer's (e.g. "-1000", or "401" = AppConstants.errorCodeAuth) or else the HTTP status.
 * No readable answer (no server address, network failure, not JSON) is an error with the code
 * {@link #ERROR_NETWORK}.
 * <p>
 * A relative path goes to the config value {@link #API_URL_KEY}; an absolute URL is used as given.
 * In the call forms "post" sends a POST (with the JSON body when one is given), otherwise a GET;
 * "auth" is sent as the Authorization header when "useAuth" is set and it is not empty.
 */
public class RequestSender {

    public static final String API_URL_KEY = "sdk_api_url";
    public static final String ERROR_NETWORK = "-1";

    /**
     * The cached pool reuses idle threads and adds one per concurrent request. Its threads are
     * daemons, so pending requests do not keep the VM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "RequestSender");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final ActionCallback callback;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public RequestSender(Context context, ActionCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void request(ActionType type, String path) {
        execute(type, path, null, false, null);
    }

    public void request(ActionType type, String path, boolean post) {
        execute(type, path, null, post, null);
    }

    public void requestWithBody(ActionType type, String path, JSONObject body, boolean post, boolean useAuth, String auth) {
        // A null auth means no Authorization header is sent, so useAuth false drops the given
        // value.
        execute(type, path, body, post, useAuth ? auth : null);
    }

    public void requestGet(ActionType type, String path, boolean post) {
        execute(type, path, null, post, null);
    }

    public void requestPost(ActionType type, JSONObject body, String path) {
        execute(type, path, body, true, null);
    }

    public void send(ActionType type, String path) {
        execute(type, path, null, false, null);
    }

    public void send(ActionType type, JSONObject body, String path) {
        execute(type, path, body, true, null);
    }

    public void send(ActionType type, String path, boolean post) {
        execute(type, path, null, post, null);
    }

    public void send(ActionType type, String path, boolean post, String auth) {
        execute(type, path, null, post, auth);
    }

    public void send(ActionType type, String path, JSONObject body, boolean post, String auth) {
        execute(type, path, body, post, auth);
    }

    public void send(ActionType type, JSONObject body, String path, boolean post, boolean useAuth) {
        execute(type, path, body, post, null);
    }

    public void sendRequest(ActionType type, String path) {
        execute(type, path, null, false, null);
    }

    public void sendRequest(ActionType type, JSONObject body, String path) {
        execute(type, path, body, true, null);
    }

    public void sendRequest(ActionType type, JSONObject body, String url, boolean post, boolean useAuth) {
        execute(type, url, body, post, null);
    }

    public void sendRequest(ActionType type, String path, JSONObject body, boolean post, boolean useAuth, String auth) {
        execute(type, path, body, post, useAuth ? auth : null);
    }

    public void sendJsonRequest(ActionType type, JSONObject body, String path) {
        execute(type, path, body, true, null);
    }

    /** The one core every call form uses. */
    private void execute(final ActionType type, String path, JSONObject body, final boolean post, final String auth) {
        final String url = resolve(path);
        // A body is serialised only for a POST; a GET given a body ignores it, and a POST without
        // one writes an empty body.
        final String payload = post && body != null ? body.toString() : null;
        // A missing base address is reported without using the pool, but still through the UI
        // handler, so the callback never runs inside the caller's own call.
        if (url == null) {
            fail(type, "No server address (config value " + API_URL_KEY + ")", "");
            return;
        }
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                Common.showLog("Request " + (post ? "POST " : "GET ") + url + (payload == null ? "" : " " + payload));
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Timeouts are in milliseconds (15 s connect, 30 s read); expiring raises an
                // IOException, which the catch below reports as ERROR_NETWORK.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod(post ? "POST" : "GET");
                connection.setRequestProperty("Accept", "application/json");
                if (auth != null && !auth.isEmpty()) {
                    connection.setRequestProperty("Authorization", auth);
                }
                if (post) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // For 4xx and 5xx the server's body is on the error stream; getInputStream would
                // throw there and turn a readable error answer into ERROR_NETWORK. getErrorStream
                // can return null, which read turns into "".
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String text = read(in);
                Common.showLog("Answer " + status + " " + url + " " + text);
                deliver(type, status, text);
            } catch (IOException e) {
                fail(type, "Cannot reach the server: " + e.getMessage(), "");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private String resolve(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = Common.getConfigValue(context, API_URL_KEY);
        if (base == null || base.isEmpty()) {
            return null;
        }
        return base.endsWith("/") && path.startsWith("/") ? base + path.substring(1) : base + path;
    }

    private void deliver(final ActionType type, int status, final String text) {
        final JSONObject answer;
        try {
            answer = new JSONObject(text);
        } catch (JSONException e) {
            // Text that is not a JSON object, including "" from an absent error stream, becomes an
            // error: code ERROR_NETWORK when HTTP was 2xx, else the HTTP status, e.g. "502".
            fail(type, status / 100 == 2 ? ERROR_NETWORK : String.valueOf(status), "Unreadable answer (HTTP " + status + ")", text);
            return;
        }
        // optString returns "" when info is absent and gives a nested object or array as its JSON
        // text.
        final String info = answer.optString("info");
        // Success needs both a 2xx status and code 1; optInt yields 0 for a missing or non-numeric
        // code. HTTP 200 with code -1000 therefore goes to the error branch with "-1000".
        if (status / 100 == 2 && answer.optInt("code") == 1) {
            uiHandler.post(() -> callback.onPostExecuteSuccess(type, info, text));
        } else {
            // The HTTP status is used only when the answer has no code key; a numeric code such as
            // 401 comes back as the text "401".
            final String code = answer.optString("code", String.valueOf(status));
            uiHandler.post(() -> callback.onPostExecuteError(type, code, answer.optString("message"), info, text));
        }
    }

    private void fail(ActionType type, String message, String text) {
        fail(type, ERROR_NETWORK, message, text);
    }

    /**
     * Errors raised here always carry "" as info, since no answer was parsed.
     */
    private void fail(final ActionType type, final String code, final String message, final String text) {
        Common.showLog("Request failed: " + code + " " + message);
        uiHandler.post(() -> callback.onPostExecuteError(type, code, message, "", text));
    }

    /**
     * try-with-resources closes the stream even when a read fails. The bytes are decoded as UTF-8
     * whatever charset the response declares.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
