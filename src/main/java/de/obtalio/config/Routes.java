/*
 * Loads and saves named groups of queue patterns in their own JSON file, and splits typed pattern
 * text into a list. load skips incomplete routes instead of failing. save writes a fixed indented
 * layout that load can read back. The class holds no state, so callers pass the file path and the
 * complete route list on every call.
 */
package de.obtalio.config;

import de.obtalio.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Named queue routes for the queue picker (e.g.
 * {@code Orders [ORDERS.*, ORDERS.ARCHIVE]}).
 * Persisted in a separate JSON file.
 */
public final class Routes {

    /**
     * toString returns only the name, so the name alone is the display text.
     */
    public record Route(String name, List<String> patterns) {
        @Override
        public String toString() {
            return name;
        }
    }

    private Routes() {
    }

    /** Loads the routes from the JSON file; a missing file gives an empty list. */
    public static List<Route> load(Path file) throws IOException {
        List<Route> out = new ArrayList<>();
        // A missing file is not an error. The returned list is mutable, unlike the pattern list
        // inside each route.
        if (!Files.exists(file)) {
            return out;
        }
        Map<String, Object> root = Json.asMap(
                Json.parse(Files.readString(file, StandardCharsets.UTF_8)), "root");
        for (Object o : Json.list(root, "routes")) {
            Map<String, Object> r = Json.asMap(o, "routes[]");
            List<String> patterns = new ArrayList<>();
            for (Object p : Json.list(r, "queues")) {
                String v = String.valueOf(p).trim();
                if (!v.isEmpty()) {
                    patterns.add(v);
                }
            }
            String name = Json.str(r, "name", "").trim();
            // Routes with no name, or with no non-blank pattern, are dropped silently.
            if (!name.isEmpty() && !patterns.isEmpty()) {
                out.add(new Route(name, List.copyOf(patterns)));
            }
        }
        return out;
    }

    /** Writes the routes as formatted JSON. */
    public static void save(Path file, List<Route> routes) throws IOException {
        // Example: one route "Orders" with patterns A.* and B gives { "routes": [ { "name":
        // "Orders", "queues": [ "A.*", "B" ]} ] } spread over indented lines. An empty list gives
        // { "routes": [] }.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n  \"routes\": [");
        for (int i = 0; i < routes.size(); i++) {
            Route r = routes.get(i);
            // The separator goes before every element after the first, so no trailing comma is
            // written.
            sb.append(i == 0 ? "\n" : ",\n");
            sb.append("    { \"name\": ").append(quote(r.name())).append(", \"queues\": [");
            for (int p = 0; p < r.patterns().size(); p++) {
                sb.append(p == 0 ? "\n" : ",\n")
                        .append("        ").append(quote(r.patterns().get(p)));
            }
            sb.append("\n    ]}");
        }
        sb.append(routes.isEmpty() ? "]\n}\n" : "\n  ]\n}\n");
        // toAbsolutePath gives a bare file name a parent directory, so createDirectories always
        // receives a path.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Escapes only the quote, backslash, tab and newline characters and copies every other
     * character as it is.
     */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\t' -> sb.append("\\t");
                case '\n' -> sb.append("\\n");
                default -> sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Splits a free-form pattern list at semicolons, commas and whitespace. */
    public static List<String> splitPatterns(String text) {
        List<String> out = new ArrayList<>();
        // Example: "A.*; B.IN  C" gives [A.*, B.IN, C]. Trimming first avoids a leading empty
        // token. An empty input splits into one blank token, which the check drops, so the result
        // is an empty list.
        for (String p : text.trim().split("[,;\\s]+")) {
            if (!p.isBlank()) {
                out.add(p.trim());
            }
        }
        return out;
    }
}
