// Stand-in for the maker's framework conversions.
package com.cyrarex.framework.util;

public class ConvertUtils {

    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
}
