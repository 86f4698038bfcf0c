/*
 * Maps integer codes to the two message display kinds and looks them up by code.
 */
package model.types;

import java.util.HashMap;
import java.util.Map;

public enum ShowMessageType {
    TYPE_SHOW_MESSAGE_INFO(0),
    TYPE_SHOW_MESSAGE_CONFIRM(1);

    private final int code;

    ShowMessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Filled once from values() in the static block. Codes 0 and 1 are distinct, so no entry
     * overwrites another.
     */
    private static final Map<Integer, ShowMessageType> typeMap = new HashMap<>();

    static {
        for (ShowMessageType type : values()) {
            typeMap.put(type.code, type);
        }
    }

    /**
     * An unknown code falls back to INFO. For example, fromCode(1) gives CONFIRM and fromCode(7)
     * gives INFO.
     */
    public static ShowMessageType fromCode(int code) {
        if (typeMap.get(code) == null) {
            return TYPE_SHOW_MESSAGE_INFO;
        }
        return typeMap.get(code);
    }
}
