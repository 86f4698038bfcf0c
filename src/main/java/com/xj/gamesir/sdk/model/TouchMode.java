package com.xj.gamesir.sdk.model;

/**
 * What a G5 pad's touch reports do: NORMAL hands them on as touch values, TOUCH turns touches on
 * the added G5 buttons into those buttons' events. InputInterceptor.SetTouchMode(int) takes the
 * ordinal.
 */
public enum TouchMode {
    NORMAL,
    TOUCH
}
