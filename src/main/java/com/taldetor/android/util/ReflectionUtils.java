package com.taldetor.android.util;

import android.os.Build;

/**
 * Reads static fields by name, for fields that older platform versions do not have.
 */
public class ReflectionUtils {

    /**
     * The platform API level: Build.VERSION.SDK_INT, or Build.VERSION.SDK where SDK_INT does not
     * exist.
     */
    @SuppressWarnings("deprecation")
    public static int getSdkInt() {
        Integer sdkInt = getStaticFieldAsInteger(Build.VERSION.class, "SDK_INT");
        if (sdkInt != null) return sdkInt;
        return Integer.parseInt(Build.VERSION.SDK);
    }

    /** The value of the public static field, or null when the class has no such int field. */
    public static Integer getStaticFieldAsInteger(Class<?> clazz, String fieldName) {
        try {
            return clazz.getField(fieldName).getInt(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The value of the public static field, or null when the class has no such String field. */
    public static String getStaticFieldAsString(Class<?> clazz, String fieldName) {
        try {
            return (String) clazz.getField(fieldName).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
