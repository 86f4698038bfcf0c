package com.xj.gamesir.sdk.model;

/**
 * Pad 1..4, as GamesirIndex hands them out and the events carry them.
 */
public enum GamePadIndex {
    GAMEPAD_1(1),
    GAMEPAD_2(2),
    GAMEPAD_3(3),
    GAMEPAD_4(4);

    private final int value;

    GamePadIndex(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
