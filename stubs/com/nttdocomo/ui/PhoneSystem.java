/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * the phone's device attributes (the game sets 0, the backlight, and 1, the vibrator), kept in a
 * map.
 */
package com.nttdocomo.ui;

import java.util.HashMap;
import java.util.Map;

public class PhoneSystem {
    private static final Map<Integer, Integer> attributes = new HashMap<Integer, Integer>();

    /**
     * Only stored here; on the phone this switches the device itself, such as the backlight.
     */
    public static synchronized void setAttribute(int attr, int value) {
        attributes.put(attr, value);
    }

    /** The value last set, 0 for one never set. */
    public static synchronized int getAttribute(int attr) {
        Integer value = attributes.get(attr);
        return value == null ? 0 : value;
    }
}
