package com.elberel.sleeptimer.utils;

/**
 * DEFAULT_ACTION is a public mutable array, so a write to it changes what every reader sees.
 */
public class Constants {
    /**
     * BATERRY_DEFAULT: default, no values assigned to set text on dialog battery
     */

    public static boolean[] DEFAULT_ACTION = {false, false, true, false};
    public static final int BATERRY_DEFAULT = 12;
}
