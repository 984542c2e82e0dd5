/*
 * Describes how a structured message payload splits into named fields, either by fixed field
 * lengths or by a delimiter. It also decides whether a message qualifies for the layout
 * automatically. parseAll turns the recordLayouts JSON array into validated, unmodifiable layouts
 * and fails the whole configuration on the first bad entry. In matches, the queue, format and
 * prefix criteria are combined with AND, while entries within the queue glob list are OR-ed.
 */
package de.obtalio.config;

import de.obtalio.util.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Field layout for structured (fixed or delimited) messages. An optional
 * {@code match} clause decides automatically whether a message is rendered with
 * this layout: the queue pattern, the MQFMT format name and/or a payload prefix
 * are checked. A message is rendered with this layout only if <em>at least one</em>
 * criterion is set and all set criteria match.
 */
public record RecordLayout(String name, Kind kind, String delimiter, boolean header,
        List<Pattern> matchQueues, String matchFormat, String matchStartsWith, List<Field> fields) {

    public enum Kind {
        FIXED,
        DELIMITED
    }

    public enum FieldType {
        CHAR,
        ZONED,
        PACKED,
        BINARY,
        HEX
    }

    /**
     * length is 0 for delimited columns given as plain strings. decimals defaults to 0 when not
     * given.
     */
    public record Field(String name, int length, FieldType type, int decimals) {
    }

    /** Total length of a fully specified fixed-length record. */
    public int recordLength() {
        int sum = 0;
        for (Field f : fields) {
            sum += f.length();
        }
        return sum;
    }

    /** true if at least one criterion of the match block is set. */
    public boolean hasMatch() {
        // parse stores unset criteria as empty strings and an empty list, so isEmpty checks are
        // enough here.
        return !matchQueues.isEmpty() || !matchFormat.isEmpty() || !matchStartsWith.isEmpty();
    }

    /**
     * Whether this layout applies to a message of the given queue, format name
     * and payload text. Every <em>set</em> criterion has to match; layouts
     * without any criterion never match automatically.
     */
    public boolean matches(String queue, String format, String text) {
        if (!hasMatch()) {
            return false;
        }
        // One matching glob satisfies the queue criterion. queue must be non-null whenever queue
        // globs are set, because it is handed to the matcher directly.
        if (!matchQueues.isEmpty() && matchQueues.stream().noneMatch(p -> p.matcher(queue).matches())) {
            return false;
        }
        // Case is ignored, and only the message's format name is trimmed, so a space-padded name
        // still matches. A null format counts as empty and fails any required format.
        if (!matchFormat.isEmpty()
                && !matchFormat.equalsIgnoreCase(format == null ? "" : format.trim())) {
            return false;
        }
        // The prefix test is case-sensitive and runs on the text as given. A null text fails only
        // when a prefix is required. Example: with startsWith "HDR", "HDR01" passes and "hdr01"
        // fails.
        return matchStartsWith.isEmpty() || (text != null && text.startsWith(matchStartsWith));
    }

    /** Short label for the UI, e.g. "Fixed: Batch in". */
    public String label() {
        // Example: a delimited layout named "Batch in" with a tab delimiter gives "Delimited Tab:
        // Batch in".
        return (kind == Kind.FIXED ? "Fixed" : "Delimited " + printable(delimiter)) + ": " + name;
    }

    /**
     * Replaces the two delimiters that would be invisible in a label with words; any other
     * delimiter is shown unchanged.
     */
    public static String printable(String delimiter) {
        return switch (delimiter) {
            case "\t" -> "Tab";
            case " " -> "Space";
            default -> delimiter;
        };
    }

    // --- parsing ---

    static List<RecordLayout> parseAll(List<Object> raw) {
        // Each array element must be a JSON object, and the returned list is unmodifiable.
        List<RecordLayout> out = new ArrayList<>();
        for (Object o : raw) {
            out.add(parse(Json.asMap(o, "recordLayouts[]")));
        }
        return List.copyOf(out);
    }

    private static RecordLayout parse(Map<String, Object> o) {
        String name = Json.str(o, "name", "");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("recordLayouts: layout without 'name'");
        }
        // The type may be given in any case. Anything else, including a missing type, fails with
        // the lower-cased text in the message.
        String typeText = Json.str(o, "type", "").toLowerCase(Locale.ROOT);
        Kind kind = switch (typeText) {
            case "fixed" -> Kind.FIXED;
            case "delimited" -> Kind.DELIMITED;
            default -> throw new IllegalArgumentException(
                    "Layout '" + name + "': 'type' must be \"fixed\" or \"delimited\", not \""
                            + typeText + "\"");
        };
        // A missing delimiter defaults to the pipe, and a given one passes through unescape. Fixed
        // layouts keep the value, but the empty check below applies only to delimited layouts.
        String delimiter = unescape(o.containsKey("delimiter")
                ? String.valueOf(o.get("delimiter")) : "|");
        if (kind == Kind.DELIMITED && delimiter.isEmpty()) {
            throw new IllegalArgumentException(
                    "Layout '" + name + "': 'delimiter' must not be empty");
        }
        // Only the JSON boolean true turns the header flag on.
        boolean header = Boolean.TRUE.equals(o.get("header"));

        // match clause – every non-empty criterion opens the layout for matching
        Map<String, Object> m = o.containsKey("match")
                ? Json.asMap(o.get("match"), name + ".match") : Map.of();
        List<Pattern> matchQueues = new ArrayList<>();
        Object mq = m.get("queue");
        // queue may be a list of globs or a single string. Blank list entries still become
        // patterns, while a blank single string adds none.
        if (mq instanceof List<?> ml) {
            ml.forEach(v -> matchQueues.add(AppConfig.glob(String.valueOf(v).trim())));
        } else if (mq != null && !String.valueOf(mq).isBlank()) {
            matchQueues.add(AppConfig.glob(String.valueOf(mq).trim()));
        }
        String matchFormat = Json.str(m, "format", "");
        // startsWith is kept verbatim and untrimmed, so leading spaces in the prefix count.
        String matchStartsWith = m.containsKey("startsWith")
                ? String.valueOf(m.get("startsWith")) : "";

        List<Field> fields = new ArrayList<>();
        for (Object f : Json.list(o, "fields")) {
            // Plain string entries are column names for delimited layouts and get length 0 and
            // type CHAR. Fixed layouts require objects.
            if (!(f instanceof Map<?, ?>)) {
                // Delimited layout gives the column names as plain strings
                if (kind == Kind.FIXED) {
                    throw new IllegalArgumentException(
                            "Layout '" + name + "': fixed length fields need { \"name\", \"length\" }");
                }
                fields.add(new Field(String.valueOf(f), 0, FieldType.CHAR, 0));
                continue;
            }
            Map<String, Object> fi = Json.asMap(f, name + ".fields[]");
            // An unnamed field is named by its 1-based position among all entries so far, so the
            // third entry becomes "Field 3".
            String fname = Json.str(fi, "name", "Field " + (fields.size() + 1));
            int length = Json.integer(fi, "length", 0);
            if (kind == Kind.FIXED && length <= 0) {
                throw new IllegalArgumentException(
                        "Layout '" + name + "', field '" + fname + "': 'length' is missing or 0");
            }
            // The type defaults to char and is matched against the enum in any case. The exception
            // from valueOf is replaced by one that lists the allowed names.
            String type = Json.str(fi, "type", "char").toUpperCase(Locale.ROOT);
            FieldType ft;
            try {
                ft = FieldType.valueOf(type);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(
                        "Layout '" + name + "', field '" + fname
                                + "': 'type' must be char, zoned, packed, binary or hex");
            }
            fields.add(new Field(fname, length, ft, Json.integer(fi, "decimals", 0)));
        }
        // Delimited layouts may have no fields, but a fixed layout needs at least one.
        if (kind == Kind.FIXED && fields.isEmpty()) {
            throw new IllegalArgumentException(
                    "Layout '" + name + "': fixed length needs 'fields'");
        }
        return new RecordLayout(name, kind, delimiter, header, List.copyOf(matchQueues),
                matchFormat, matchStartsWith, List.copyOf(fields));
    }

    /** Accepts a literal backslash-t as well as "tab"/"TAB" as tab delimiter. */
    private static String unescape(String s) {
        // Matching is exact, so only the three listed spellings map to a tab. Example: "Tab" stays
        // a three-character delimiter.
        return switch (s) {
            case "\\t", "TAB", "tab" -> "\t";
            default -> s;
        };
    }
}
