/*
 * Maps the integer codes 0 to 10 to named activity-hit constants and back. A static table, built
 * once from values() after all constants exist, gives lookup by code. Any code not in it resolves
 * to TYPE_ACTION_OTHER.
 */
package com.dorbetor.intecom.vtc.enums;

import java.util.HashMap;
import java.util.Map;

public enum TypeActionHitActivity {
     TYPE_ACTION_OTHER(0),
     TYPE_ACTION_FIRST_OPEN(1),
     TYPE_ACTION_OPEN_APP(2),
     TYPE_ACTION_CLOSE_APP(3),
     TYPE_ACTION_CRASH_APP(4),
     TYPE_ACTION_CLICK(5),
     TYPE_ACTION_PAYMENT(6),
     TYPE_ACTION_INSTALLED(7),
     TYPE_ACTION_LOGIN_VTC(8),
     TYPE_ACTION_LOGIN_GOOGLE(9),
     TYPE_ACTION_LOGIN_FB(10);


    private final int value;
    /**
     * Filled by the static block below; every constant has a distinct code, so no entry overwrites
     * another.
     */
    private static final Map<Integer, TypeActionHitActivity> typesByValue = new HashMap<>();

    static {
        for (TypeActionHitActivity type : TypeActionHitActivity.values()) {
            typesByValue.put(type.value, type);
        }
    }

    TypeActionHitActivity(int value) {
        this.value = value;
    }

    /**
     * Example: forValue(6) gives TYPE_ACTION_PAYMENT, while forValue(42) or forValue(-1) gives
     * TYPE_ACTION_OTHER, the same result as forValue(0).
     */
    public static TypeActionHitActivity forValue(int value){
        if(typesByValue.get(value) == null){
            return TypeActionHitActivity.TYPE_ACTION_OTHER;
        }
        return typesByValue.get(value);

    }
    public int getValuesTypeAction() {
        return value;
    }
}
