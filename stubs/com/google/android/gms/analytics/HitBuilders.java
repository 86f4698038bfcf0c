// Stand-in for Google Analytics v4's com.google.android.gms.analytics.HitBuilders (not served): only EventBuilder,
// the builder the app calls, producing the hit's parameter map.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Only EventBuilder exists in this stub, while the library's HitBuilders also has other builders
 * such as ScreenViewBuilder, ExceptionBuilder, TimingBuilder and SocialBuilder.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }

        public EventBuilder setValue(long value) {
            return put("&ev", String.valueOf(value));
        }

        /** Copies the utm_* campaign parameters of an install/referrer URL into the hit. */
        public EventBuilder setCampaignParamsFromUrl(String url) {
            if (url == null || url.isEmpty()) {
                return this;
            }
            Uri uri = Uri.parse(url.contains("?") ? url : "?" + url);
            if (!uri.isHierarchical()) {
                return this;
            }
            String[][] names = {{"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
                    {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"gclid", "&gclid"}};
            for (String[] name : names) {
                put(name[1], uri.getQueryParameter(name[0]));
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }

        private EventBuilder put(String key, String value) {
            if (value != null) {
                hit.put(key, value);
            }
            return this;
        }
    }
}
