/*
 * Writes an ordered map in the rubydebug style known from log shippers: one "key" => value pair
 * per line, keys right-aligned, nested maps and lists indented by four spaces, strings quoted with
 * backslash escapes. Raw values are written without quotes, e.g. the event timestamp.
 */
package de.obtalio.parse;

import de.obtalio.util.Json;

import java.util.Collection;
import java.util.Map;

public final class RubyDebug {

    /** A value printed verbatim, without quotes. */
    public record Raw(String text) {
    }

    private RubyDebug() {
    }

    /** Appends the map as a braced block; indent is the column of the closing brace. */
    public static void write(StringBuilder sb, Map<String, ?> map, int indent) {
        if (map.isEmpty()) {
            sb.append("{}");
        } else {
            int width = 0;
            for (String k : map.keySet()) width = Math.max(width, Json.quote(k).length());
            sb.append("{\n");
            int i = 0;
            for (Map.Entry<String, ?> e : map.entrySet()) {
                String key = Json.quote(e.getKey());
                sb.append(" ".repeat(indent + 4 + width - key.length())).append(key).append(" => ");
                value(sb, e.getValue(), indent + 4);
                sb.append(++i < map.size() ? ",\n" : "\n");
            }
            sb.append(" ".repeat(indent)).append('}');
        }
        if (indent == 0) sb.append('\n');
    }

    @SuppressWarnings("unchecked")
    private static void value(StringBuilder sb, Object v, int indent) {
        if (v == null) {
            sb.append("nil");
        } else if (v instanceof Raw raw) {
            sb.append(raw.text());
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> map) {
            write(sb, (Map<String, ?>) map, indent);
        } else if (v instanceof Collection<?> list) {
            if (list.isEmpty()) {
                sb.append("[]");
                return;
            }
            sb.append("[\n");
            int i = 0;
            for (Object o : list) {
                sb.append(" ".repeat(indent + 4)).append('[').append(i).append("] ");
                value(sb, o, indent + 4);
                sb.append(++i < list.size() ? ",\n" : "\n");
            }
            sb.append(" ".repeat(indent)).append(']');
        } else {
            sb.append(Json.quote(String.valueOf(v)));
        }
    }
}
