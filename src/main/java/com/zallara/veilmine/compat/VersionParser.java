/*
 * Pulls a major.minor.patch triple out of free-form server version text. It prefers the number
 * after an "MC:" marker and otherwise takes the first number run that builds; missing parts become
 * 0.
 */
package com.zallara.veilmine.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionParser {

    private static final Pattern MC_MARKER = Pattern.compile(
            "MC:\\s*([0-9]+(?:\\.[0-9]+){0,2})", Pattern.CASE_INSENSITIVE);
    /**
     * The lookbehind keeps a match from starting inside a run of digits.
     */
    private static final Pattern ANY_VERSION = Pattern.compile(
            "(?<![0-9])([0-9]+)(?:\\.([0-9]+))?(?:\\.([0-9]+))?");

    private VersionParser() {
    }

    public static ServerVersion parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return ServerVersion.UNKNOWN;
        }

        Matcher mcMarker = MC_MARKER.matcher(raw);
        if (mcMarker.find()) {
            // Once a marker matches, its result is final, with no fallback to the loop below. For
            // example, "build 12 (MC: 1.20)" gives 1.20.0.
            return parsePlain(mcMarker.group(1));
        }

        Matcher matcher = ANY_VERSION.matcher(raw);
        // Without a marker the first number run wins, so "build 12" gives 12.0.0; later runs are
        // tried only while build's result reports known() false.
        while (matcher.find()) {
            ServerVersion version = build(matcher.group(1), matcher.group(2), matcher.group(3));
            if (version.known()) {
                return version;
            }
        }
        return ServerVersion.UNKNOWN;
    }

    private static ServerVersion parsePlain(String plain) {
        Matcher matcher = ANY_VERSION.matcher(plain);
        if (matcher.find()) {
            return build(matcher.group(1), matcher.group(2), matcher.group(3));
        }
        return ServerVersion.UNKNOWN;
    }

    private static ServerVersion build(String majorText, String minorText, String patchText) {
        try {
            int major = Integer.parseInt(majorText);
            int minor = minorText == null ? 0 : Integer.parseInt(minorText);
            int patch = patchText == null ? 0 : Integer.parseInt(patchText);
            if (major < 0 || minor < 0 || patch < 0) {
                return ServerVersion.UNKNOWN;
            }
            return new ServerVersion(major, minor, patch, major + "." + minor + "." + patch, true);
        } catch (NumberFormatException ignored) {
            return ServerVersion.UNKNOWN;
        }
    }
}
