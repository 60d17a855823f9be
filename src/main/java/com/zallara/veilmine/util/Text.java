package com.zallara.veilmine.util;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class Text {
    private static final Pattern AMPERSAND_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    private static final Pattern ANY_CODE = Pattern.compile("[&\u00A7][0-9a-fk-orA-FK-OR]");

    private Text() {
    }

    /**
     * Turns "&a" style codes into section-sign codes, lower-casing the code letter.
     */
    public static String color(String text) {
        return AMPERSAND_CODE.matcher(text).replaceAll(match -> "\u00A7" + match.group(1).toLowerCase(Locale.ROOT));
    }

    /**
     * Fills each %key% with its value.
     */
    public static String replace(String text, Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) text = text.replace("%" + entry.getKey() + "%", entry.getValue());
        return text;
    }

    public static String strip(String text) { return ANY_CODE.matcher(text).replaceAll(""); }
}
