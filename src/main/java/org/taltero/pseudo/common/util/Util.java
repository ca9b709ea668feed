package org.taltero.pseudo.common.util;

import java.util.Arrays;

/**
 * Small helpers shared by the client classes.
 */
public final class Util {

    private Util() { }

    /**
     * Compares two character arrays, for example two typed passwords.
     * 
     * @param first the first array, may be null
     * @param second the second array, may be null
     * @return true when both hold the same characters or both are null
     */
    public static boolean matchCharArrays(char[] first, char[] second) {
        return Arrays.equals(first, second);
    }
}
