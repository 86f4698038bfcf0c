package com.xj.gamesir.sdk.floatwindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TextView;

import com.xj.gamesir.sdk.model.GamesirButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's custom key map: per type (a skill the game defines) the pad keys (GamesirButton
 * values) that stand for it, a text tag per key, the most keys a type may take and whether the
 * map is on. Everything is kept in the "gamesir_keymap" preferences, so it survives restarts; the
 * map is held in memory after getKeyMaps(Context) has loaded it. As a view (a window that
 * MyWindowManager shows) it lists the map: one line per type with its keys and their tags.
 */
public class CustomKeyMapView extends TextView {
    private static final String PREFS = "gamesir_keymap";
    private static final Map<Integer, List<Integer>> keyMaps = new LinkedHashMap<Integer, List<Integer>>();

    public CustomKeyMapView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.BLACK);
        setPadding(24, 24, 24, 24);
    }

    /** Shows the current map, e.g. "1: BUTTON_A (Jump), BUTTON_B". */
    void refresh() {
        StringBuilder sb = new StringBuilder("Key map: " + (getCustMapEnabled(getContext()) ? "on" : "off"));
        synchronized (CustomKeyMapView.class) {
            for (Map.Entry<Integer, List<Integer>> entry : keyMaps.entrySet()) {
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                sb.append('\n').append(entry.getKey()).append(':');
                for (int i = 0; i < entry.getValue().size(); i++) {
                    int key = entry.getValue().get(i);
                    String tag = prefs(getContext()).getString("tag_" + key, null);
                    sb.append(i > 0 ? ", " : " ").append(keyName(key)).append(tag != null ? " (" + tag + ")" : "");
                }
            }
        }
        setText(sb);
    }

    private static String keyName(int key) {
        for (GamesirButton button : GamesirButton.values()) {
            if (button.value() == key) {
                return button.name();
            }
        }
        return String.valueOf(key);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Loads the stored map ("type:k1,k2;type:k3") into memory and returns it. */
    public static synchronized Map<Integer, List<Integer>> getKeyMaps(Context context) {
        keyMaps.clear();
        for (String entry : prefs(context).getString("key_maps", "").split(";")) {
            String[] parts = entry.split(":");
            if (parts.length == 2) {
                List<Integer> keys = getKeyMaps(Integer.parseInt(parts[0]));
                for (String key : parts[1].split(",")) {
                    keys.add(Integer.parseInt(key));
                }
            }
        }
        return keyMaps;
    }

    /** The keys of one type (created empty if new); the list is the live one. */
    public static synchronized List<Integer> getKeyMaps(int type) {
        List<Integer> keys = keyMaps.get(type);
        if (keys == null) {
            keys = new ArrayList<Integer>();
            keyMaps.put(type, keys);
        }
        return keys;
    }

    /** The type a key is mapped to, or -1. */
    public static synchronized int findType(int key) {
        for (Map.Entry<Integer, List<Integer>> entry : keyMaps.entrySet()) {
            if (entry.getValue().contains(key)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    public static synchronized void addKey(Context context, int type, int key) {
        List<Integer> keys = getKeyMaps(type);
        if (!keys.contains(key)) {
            keys.add(key);
        }
        save(context);
    }

    public static synchronized void ResetKeyMap(Context context) {
        keyMaps.clear();
        save(context);
    }

    private static void save(Context context) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, List<Integer>> entry : keyMaps.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            sb.append(sb.length() > 0 ? ";" : "").append(entry.getKey()).append(':');
            for (int i = 0; i < entry.getValue().size(); i++) {
                sb.append(i > 0 ? "," : "").append(entry.getValue().get(i));
            }
        }
        prefs(context).edit().putString("key_maps", sb.toString()).apply();
        MyWindowManager.refresh();
    }

    public static void enableCustMap(Context context, boolean enable) {
        prefs(context).edit().putBoolean("enabled", enable).apply();
        MyWindowManager.refresh();
    }

    public static boolean getCustMapEnabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    public static void setKeyTag(Context context, int key, String tag) {
        prefs(context).edit().putString("tag_" + key, tag).apply();
        MyWindowManager.refresh();
    }

    public static void resetKeyTag(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String name : prefs(context).getAll().keySet()) {
            if (name.startsWith("tag_")) {
                editor.remove(name);
            }
        }
        editor.apply();
        MyWindowManager.refresh();
    }

    /** Unset: no limit. */
    public static int loadMaxSkillNum(Context context) {
        return prefs(context).getInt("max_skill_num", Integer.MAX_VALUE);
    }

    public static void saveMaxSkillNum(Context context, int num) {
        prefs(context).edit().putInt("max_skill_num", num).apply();
    }
}
