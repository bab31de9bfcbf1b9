/*
 * Turns JSON text into plain Java values and back. parse runs a recursive-descent reader whose
 * single cursor pos walks the text once; each reader method starts at pos and leaves it just past
 * what it consumed. write walks maps, collections and strings recursively into one StringBuilder.
 * The obj, strings, str and num helpers read parsed values leniently, swapping anything of the
 * wrong type for a default so callers need no casts or null checks. Reader errors come from
 * error(), an IllegalArgumentException that names the cursor offset.
 */
package net.brirevex.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader and writer for state.json and the pack manifest. It is JDK-only because the
 * jar must run with nothing else on the class path.
 */
final class Json {
    /**
     * The whole input, with pos as the cursor into it; every reader method shares pos, and pos
     * only ever moves forward.
     */
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    /** Objects become LinkedHashMaps (key order kept), arrays ArrayLists, whole numbers Longs. */
    static Object parse(String text) {
        // Each parse call gets its own reader, so cursor state is never shared between calls.
        Json reader = new Json(text);
        Object value = reader.value();
        // Trailing whitespace is allowed, but anything else after the first complete value is
        // rejected: "1 2" reads 1, skips to offset 2 and fails there.
        reader.skipSpace();
        if (reader.pos < text.length()) {
            throw reader.error("text after the value");
        }
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    /** The value when it is a map, else a new empty mutable map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object value) {
        // Returns the caller's own map rather than a copy, so writes through the result change the
        // parsed tree. The cast is unchecked and relies on keys being strings, as the reader makes
        // them.
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    static List<String> strings(Object value) {
        // Input that is not a list gives an empty list, and items that are not strings are dropped
        // silently: ["a", 1, null, "b"] yields [a, b].
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String s) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    static String str(Object value, String def) {
        return value instanceof String s ? s : def;
    }

    static long num(Object value, long def) {
        // Any Number is truncated by longValue, so a parsed 2.9 gives 2; a missing key, seen as
        // null, gives def.
        return value instanceof Number n ? n.longValue() : def;
    }

    // ---------------------------------------------------------------- reading

    private Object value() {
        // Dispatches on the first non-space character. On return pos sits just after the value,
        // and whitespace after it is left unskipped.
        skipSpace();
        if (pos >= text.length()) {
            throw error("unexpected end");
        }
        char c = text.charAt(pos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            // take skips whitespace before checking, so "{ }" is an empty object. Otherwise
            // members are read until no comma follows, and then the brace is required. A trailing
            // comma, as in {"a":1,}, fails with "key expected".
            if (!take('}')) {
                do {
                    skipSpace();
                    if (pos >= text.length() || text.charAt(pos) != '"') {
                        throw error("key expected");
                    }
                    String key = string();
                    skipSpace();
                    expect(':');
                    // A repeated key overwrites the earlier value but keeps its first position in
                    // the LinkedHashMap.
                    map.put(key, value());
                } while (take(','));
                expect('}');
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            // "[1,]" fails: after the comma value() finds ']', falls through to number() and
            // reports "value expected".
            if (!take(']')) {
                do {
                    list.add(value());
                } while (take(','));
                expect(']');
            }
            return list;
        }
        if (c == '"') {
            return string();
        }
        // Keywords are matched by prefix only, so "nullx" reads null and then fails on the
        // leftover text. Anything else is tried as a number.
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        return number();
    }

    /**
     * Expects pos on the opening quote and leaves it just past the closing one. Raw characters
     * below 0x20 are rejected, as JSON requires.
     */
    private String string() {
        StringBuilder out = new StringBuilder();
        pos++; // opening quote
        while (true) {
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c < 0x20) {
                throw error("control character in string");
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char e = text.charAt(pos++);
            switch (e) {
                case '"', '\\', '/' -> out.append(e);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) {
                        throw error("short \\u escape");
                    }
                    try {
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                }
                default -> throw error("bad escape \\" + e);
            }
        }
    }

    /**
     * Accepts an optional minus, integer digits, and an optional fraction and exponent. digits
     * keeps the smallest digit run seen, so every part that is present needs at least one digit:
     * "1." gives min(1, 0) = 0 and fails, and "-.5" fails the same way. A literal with a fraction
     * or exponent becomes a Double and any other a Long, so "3" is 3L and "3e0" is 3.0.
     */
    private Object number() {
        int start = pos;
        at('-');
        int digits = digits();
        boolean whole = true;
        if (at('.')) {
            whole = false;
            digits = Math.min(digits, digits());
        }
        if (at('e') || at('E')) {
            whole = false;
            if (!at('+')) {
                at('-');
            }
            digits = Math.min(digits, digits());
        }
        if (digits == 0) {
            throw error("value expected");
        }
        String literal = text.substring(start, pos);
        // A whole number beyond the long range makes Long.parseLong throw NumberFormatException,
        // itself an IllegalArgumentException but without the offset.
        return whole ? (Object) Long.parseLong(literal) : (Object) Double.parseDouble(literal);
    }

    private int digits() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
            pos++;
        }
        return pos - start;
    }

    private void skipSpace() {
        // Only the four JSON whitespace characters count; any other space character stops the skip
        // and then fails as unexpected input.
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    /**
     * take skips whitespace first, whereas at consumes only an exact next character; number() uses
     * at because a number allows no inner spaces.
     */
    private boolean take(char c) {
        skipSpace();
        return at(c);
    }

    private boolean at(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) {
            throw error("'" + c + "' expected");
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...) and the
     * compiler sees that the branch ends.
     */
    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + pos);
    }

    // ---------------------------------------------------------------- writing

    private static void write(Object value, StringBuilder out) {
        // Keys go through String.valueOf, so keys that are not strings are written as their text.
        // Entries follow the map's own order, which keeps the parsed order for maps that came from
        // parse.
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.append(sep);
                quote(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            String sep = "";
            for (Object item : list) {
                out.append(sep);
                write(item, out);
                sep = ",";
            }
            out.append(']');
        } else if (value instanceof String s) {
            quote(s, out);
        } else {
            // Numbers, booleans and null print as JSON writes them.
            out.append(value);
        }
    }

    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
