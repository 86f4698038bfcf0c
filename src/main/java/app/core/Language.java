package app.core;

import java.io.Serializable;

/**
 * One UI language of the SDK: its place in LanguageManager.getLanguages, its shown name and its
 * code ("vi" or "eng").
 */
public class Language implements Serializable {
    private final int index;
    private final String name;
    private final String code;

    public Language(int index, String name, String code) {
        this.index = index;
        this.name = name;
        this.code = code;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
