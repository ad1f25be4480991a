/*
 * Shortens text to at most size characters, adding "..." only when something was cut, e.g.
 * crop("abcdef", 3) gives "abc...".
 */
package com.pririvo;

public class StringUtils {

    public static String crop(String source, int size) {
        String cropped = source.substring(0, Math.min(source.length(), size));
        String ending = source.length() > size ? "..." : "";
        return cropped + ending;
    }

}
