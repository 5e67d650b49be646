package com.elveria.platform.util;

import java.util.regex.Pattern;

public class StringUtil {
    private static final Pattern SENSITIVE =
            Pattern.compile("(?i)((?:password|pwd|magicToken|token)=)[^&]*");

    /**
     * Masks the values of password, pwd, token and magicToken parameters so a url can be logged.
     * Null stays null.
     */
    public static String replaceSensitiveInfo(String str) {
        return str == null ? null : SENSITIVE.matcher(str).replaceAll("$1******");
    }
}
