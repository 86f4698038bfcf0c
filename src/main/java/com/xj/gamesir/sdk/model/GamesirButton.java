/*
 * Names gamepad buttons, each constant returning a fixed integer code from its own value()
 * override. From BUTTON_UP to BUTTON_Z the codes double from 1 to 131072, one bit each, so several
 * pressed buttons can be OR-ed into one int. BUTTON_MIGU and BUTTON_1 to BUTTON_16 carry plain
 * numbers instead.
 */
package com.xj.gamesir.sdk.model;

public enum GamesirButton {
     /**
      * NONE has code 0 and sits at position 0, so it is also what valueOf(0) returns.
      */
     NONE {
        public int value() {
            return 0;
        }
    },
    BUTTON_UP {
        public int value() {
            return 1;
        }
    },
    BUTTON_DOWN {
        public int value() {
            return 2;
        }
    },
    BUTTON_LEFT {
        public int value() {
            return 4;
        }
    },
    BUTTON_RIGHT {
        public int value() {
            return 8;
        }
    },
    BUTTON_SELECT {
        public int value() {
            return 16;
        }
    },
    BUTTON_START {
        public int value() {
           return 32;
        }
    },
    BUTTON_A {
        public int value() {
            return 64;
        }
    },
    BUTTON_B {
        public int value() {
            return 128;
        }
    },
    BUTTON_X {
        public int value() {
            return 256;
        }
    },
    BUTTON_Y {
        public int value() {
            return 512;
        }
    },
    BUTTON_L1 {
        public int value() {
            return 1024;
        }
    },
    BUTTON_R1 {
        public int value() {
            return 2048;
        }
    },
    BUTTON_L2 {
        public int value() {
            return 4096;
        }
    },
    BUTTON_R2 {
        public int value() {
           return 8192;
        }
    },
    BUTTON_THUMBL {
        public int value() {
            return 16384;
        }
    },
    BUTTON_THUMBR {
        public int value() {
            return 32768;
        }
    },
    BUTTON_C {
        public int value() {
            return 65536;
        }
    },
    BUTTON_Z {
        public int value() {
            return 131072;
        }
    },
    /**
     * 138 is not a single bit: it equals BUTTON_B | BUTTON_RIGHT (128 | 8), so it names one button
     * only as a whole number.
     */
    BUTTON_MIGU {
        public int value() {
            return 138;
        }
    },
    /**
     * BUTTON_1 to BUTTON_16 take the consecutive codes 188 to 203, and none of them is a power of
     * two.
     */
    BUTTON_1 {
        public int value() {
            return 188;
        }
    },
    BUTTON_2 {
        public int value() {
            return 189;
        }
    },
    BUTTON_3 {
        public int value() {
            return 190;
        }
    },
    BUTTON_4 {
        public int value() {
            return 191;
        }
    },
    BUTTON_5 {
        public int value() {
           return 192;
        }
    },
    BUTTON_6 {
        public int value() {
            return 193;
        }
    },
    BUTTON_7 {
        public int value() {
            return 194;
        }
    },
    BUTTON_8 {
        public int value() {
            return 195;
        }
    },
    BUTTON_9 {
        public int value() {
            return 196;
        }
    },
    BUTTON_10 {
        public int value() {
            return 197;
        }
    },
    BUTTON_11 {
        public int value() {
           return 198;
        }
    },
    BUTTON_12 {
        public int value() {
            return 199;
        }
    },
    BUTTON_13 {
        public int value() {
            return 200;
        }
    },
    BUTTON_14 {
        public int value() {
            return 201;
        }
    },
    BUTTON_15 {
        public int value() {
            return 202;
        }
    },
    BUTTON_16 {
        public int value() {
            return 203;
        }
    },
    /**
     * 0xFFFF is 65535, the OR of the sixteen codes from BUTTON_UP (1) to BUTTON_THUMBR (32768).
     */
    ALL {
        public int value() {
          return 0xFFFF;
        }
    };

    /**
     * Looks up by declaration position, not by value(): valueOf(3) gives BUTTON_LEFT, whose code
     * is 4. Positions 0 to 36 cover the 37 constants, and anything outside throws
     * IndexOutOfBoundsException. The name-based valueOf(String) stays available alongside it.
     */
    public static GamesirButton valueOf(int index) {
        if(index < 0 || index >= values().length)
            throw new IndexOutOfBoundsException("Invalid ordinal");
        return values()[index];
    }
    public abstract int value();
}
