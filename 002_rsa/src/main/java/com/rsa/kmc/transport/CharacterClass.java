package com.rsa.kmc.transport;

import java.util.HashSet;
import java.util.Set;

/**
 * This class has the character classes used by password formats.
 */
public enum CharacterClass {
    ALPHABETS,
    NUMBERS,
    SPECIAL_CHARS;

    /**
     * This lets isKnownName test any string, null included, without Enum.valueOf throwing.
     */
    private static Set NAMES = new HashSet();

    static {
        for (CharacterClass value : values()) {
            NAMES.add(value.toString());
        }
    }

    public static boolean isKnownName(String name) {
        return NAMES.contains(name);
    }
}
