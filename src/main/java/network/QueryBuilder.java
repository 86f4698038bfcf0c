package network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the query part of a request address ("?key=value&..."), each key and value URL-encoded.
 * A null value is sent as an empty one. The callers use it under four names.
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static String toQueryString(Map<String, ?> params) {
        StringBuilder query = new StringBuilder("?");
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (query.length() > 1) {
                query.append('&');
            }
            Object value = entry.getValue();
            query.append(encode(entry.getKey())).append('=').append(value == null ? "" : encode(String.valueOf(value)));
        }
        return query.toString();
    }

    public static String build(Map<String, ?> params) {
        return toQueryString(params);
    }

    public static String buildQuery(Map<String, ?> params) {
        return toQueryString(params);
    }

    public static String toQuery(Map<String, ?> params) {
        return toQueryString(params);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
