// Stand-in for the hosting platform's CSV parser.
package com.torneno.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CsvParser {
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"]|\"\")*)\"", Pattern.DOTALL);

    private CsvParser() {}

    /**
     * Splits on the delimiter outside double quotes. A part that is wholly one quoted value loses
     * its quotes, doubled quotes inside becoming one; any other part stays as written.
     */
    public static String[] parse(String text, char delimiter) {
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == delimiter && !quoted) {
                parts.add(unquote(part.toString()));
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(unquote(part.toString()));
        return parts.toArray(new String[0]);
    }

    private static String unquote(String part) {
        Matcher matcher = QUOTED.matcher(part);
        return matcher.matches() ? matcher.group(1).replace("\"\"", "\"") : part;
    }
}
