/*
 * Maps chars below '~' to codes and codes below 117 back to chars via CharTables; others give 0.
 */
package io;

public final class CharCodes {
    public static final byte toCode(char c) {
        byte[] array = CharTables.charCodes;
        if (c < '~') return array[c];
        return 0;

    }

    public static final char toChar(int code) {
        if (code < 117) {
            return CharTables.codeChars[code];
        }
        return 0;

    }
}
