/*
 * Record views of structured payloads. Layouts from the configuration decode fixed-length records
 * (char, zoned and packed decimal, binary, hex fields, read from the raw bytes in the message's
 * code page) or delimited rows into a field list. Without a matching layout, detected pipe or tab
 * separated rows become a field list and lines of equal length get a column ruler. A Mode from the
 * view box can force one of these views instead of the automatic choice.
 */
package de.obtalio.parse;

import de.obtalio.config.RecordLayout;
import de.obtalio.model.ParsedMessage;
import de.obtalio.util.Bytes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class RecordFormatter {

    /** An entry of the view box: automatic, a forced built-in view or one configured layout. */
    public static final class Mode {
        public static final Mode AUTO = new Mode("Automatic", null);
        public static final Mode DELIMITED = new Mode("Delimited records (field list)", null);
        public static final Mode FIXED = new Mode("Fixed length (ruler)", null);

        private final String label;
        private final RecordLayout layout;

        private Mode(String label, RecordLayout layout) {
            this.label = label;
            this.layout = layout;
        }

        public static List<Mode> all(List<RecordLayout> layouts) {
            List<Mode> out = new ArrayList<>(List.of(AUTO, DELIMITED, FIXED));
            for (RecordLayout l : layouts) out.add(new Mode(l.label(), l));
            return out;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public record Rendered(String text, String label) {
    }

    private static final String[] DELIMITERS = {"|", "\t"};
    private static final int MIN_FIXED_WIDTH = 10;
    private static final Pattern LINE_BREAK = Pattern.compile("\r?\n");

    private static volatile List<RecordLayout> layouts = List.of();

    private RecordFormatter() {
    }

    public static void setLayouts(List<RecordLayout> configured) {
        layouts = List.copyOf(configured);
    }

    /** Label for the table: the matching layout's label, else the payload type. */
    public static String typeLabel(String queue, ParsedMessage pm) {
        RecordLayout l = matching(queue, pm);
        return l != null ? l.label() : pm.type().label;
    }

    /** The record view for this message and mode, or null when the normal type view applies. */
    public static Rendered render(String queue, ParsedMessage pm, Mode mode) {
        if (mode.layout != null) return layout(mode.layout, pm);
        if (mode == Mode.AUTO) {
            RecordLayout l = matching(queue, pm);
            if (l != null) return layout(l, pm);
        }
        String text = pm.text();
        if (text == null) return null;
        String stripped = Bytes.stripBom(text).stripLeading();
        boolean delimited = mode == Mode.DELIMITED
                || mode == Mode.AUTO && pm.type() == ParsedMessage.PayloadType.DELIMITED;
        if (delimited) {
            String d = detectDelimiter(stripped);
            if (d == null) d = "|";
            return new Rendered(fieldList(lines(stripped), d, false, List.of()),
                    "Delimited " + RecordLayout.printable(d));
        }
        if (mode == Mode.FIXED || pm.type() == ParsedMessage.PayloadType.FIXED) {
            List<String> rows = lines(stripped);
            int width = rows.stream().mapToInt(String::length).max().orElse(0);
            StringBuilder sb = new StringBuilder(ruler(width));
            for (String r : rows) sb.append(r).append('\n');
            return new Rendered(sb.toString(), "Fixed length " + width);
        }
        return null;
    }

    private static RecordLayout matching(String queue, ParsedMessage pm) {
        for (RecordLayout l : layouts) {
            if (l.matches(queue, pm.format(), pm.text())) return l;
        }
        return null;
    }

    /** The pipe or tab when every line holds it equally often (a single line at least twice). */
    public static String detectDelimiter(String text) {
        List<String> rows = lines(text);
        if (rows.isEmpty()) return null;
        for (String d : DELIMITERS) {
            int n = count(rows.get(0), d);
            if (n == 0 || rows.size() == 1 && n < 2) continue;
            if (rows.stream().allMatch(r -> count(r, d) == n)) return d;
        }
        return null;
    }

    /** The lines of the text without trailing empty lines. */
    public static List<String> lines(String text) {
        List<String> rows = new ArrayList<>(Arrays.asList(LINE_BREAK.split(text, -1)));
        while (!rows.isEmpty() && rows.get(rows.size() - 1).isEmpty()) rows.remove(rows.size() - 1);
        return rows;
    }

    /** The fields of one row; empty fields are kept. */
    public static List<String> split(String row, String delimiter) {
        return Arrays.asList(row.split(Pattern.quote(delimiter), -1));
    }

    /** The common line length when at least two lines of MIN_FIXED_WIDTH or more are equally long, else 0. */
    public static int detectFixedLength(String text) {
        List<String> rows = lines(text);
        if (rows.size() < 2) return 0;
        int width = rows.get(0).length();
        if (width < MIN_FIXED_WIDTH) return 0;
        return rows.stream().allMatch(r -> r.length() == width) ? width : 0;
    }

    private static int count(String s, String d) {
        int n = 0;
        for (int i = s.indexOf(d); i >= 0; i = s.indexOf(d, i + d.length())) n++;
        return n;
    }

    private static Rendered layout(RecordLayout l, ParsedMessage pm) {
        if (l.kind() == RecordLayout.Kind.DELIMITED) {
            if (pm.text() == null) return null;
            List<String> names = l.fields().stream().map(RecordLayout.Field::name).toList();
            return new Rendered(fieldList(lines(Bytes.stripBom(pm.text())), l.delimiter(), l.header(), names),
                    l.label());
        }
        Charset cs = Bytes.charsetFor(pm.ccsid());
        int width = 0;
        for (RecordLayout.Field f : l.fields()) width = Math.max(width, f.name().length());
        StringBuilder sb = new StringBuilder();
        List<byte[]> records = records(pm.body(), l.recordLength(), cs);
        for (int r = 0; r < records.size(); r++) {
            byte[] rec = records.get(r);
            sb.append("Record ").append(r + 1).append('\n');
            int pos = 0;
            for (RecordLayout.Field f : l.fields()) {
                byte[] raw = Arrays.copyOfRange(rec, Math.min(pos, rec.length), Math.min(pos + f.length(), rec.length));
                pos += f.length();
                sb.append("  ").append(pad(f.name(), width)).append(" : ").append(field(f, raw, cs)).append('\n');
            }
            if (rec.length != l.recordLength()) {
                sb.append("  (record has ").append(rec.length).append(" bytes, layout ")
                        .append(l.recordLength()).append(")\n");
            }
        }
        return new Rendered(sb.toString(), l.label());
    }

    /** Splits the body into records: by length when it divides evenly, else at line ends. */
    private static List<byte[]> records(byte[] body, int length, Charset cs) {
        List<byte[]> out = new ArrayList<>();
        if (length > 0 && body.length % length == 0) {
            for (int i = 0; i < body.length; i += length) out.add(Arrays.copyOfRange(body, i, i + length));
            return out;
        }
        byte nl = "\n".getBytes(cs)[0];
        int start = 0;
        for (int i = 0; i <= body.length; i++) {
            if (i == body.length || body[i] == nl) {
                int end = i > start && body[i - 1] == '\r' ? i - 1 : i;
                if (end > start) out.add(Arrays.copyOfRange(body, start, end));
                start = i + 1;
            }
        }
        return out;
    }

    private static String field(RecordLayout.Field f, byte[] raw, Charset cs) {
        if (raw.length == 0) return "";
        try {
            return switch (f.type()) {
                case CHAR -> new String(raw, cs).stripTrailing();
                case HEX -> Bytes.hex(raw);
                case BINARY -> scaled(new BigInteger(raw), f.decimals());
                case ZONED -> zoned(raw, f.decimals());
                case PACKED -> packed(raw, f.decimals());
            };
        } catch (NumberFormatException e) {
            return "?? " + Bytes.hex(raw);
        }
    }

    /** Zoned decimal: one digit per byte in the low nibble, the sign in the high nibble of the last byte. */
    static String zoned(byte[] raw, int decimals) {
        StringBuilder digits = new StringBuilder();
        for (byte b : raw) {
            int d = b & 0x0F;
            if (d > 9) throw new NumberFormatException();
            digits.append(d);
        }
        int sign = (raw[raw.length - 1] >> 4) & 0x0F;
        BigInteger v = new BigInteger(digits.toString());
        return scaled(sign == 0xD || sign == 0xB || sign == 0x7 ? v.negate() : v, decimals);
    }

    /** Packed decimal: two digits per byte, the last nibble is the sign (D or B negative). */
    static String packed(byte[] raw, int decimals) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < raw.length * 2 - 1; i++) {
            int d = (raw[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0x0F;
            if (d > 9) throw new NumberFormatException();
            digits.append(d);
        }
        int sign = raw[raw.length - 1] & 0x0F;
        if (sign < 0xA) throw new NumberFormatException();
        BigInteger v = new BigInteger(digits.toString());
        return scaled(sign == 0xD || sign == 0xB ? v.negate() : v, decimals);
    }

    private static String scaled(BigInteger v, int decimals) {
        return new BigDecimal(v, decimals).toPlainString();
    }

    private static String fieldList(List<String> rows, String delimiter, boolean header, List<String> names) {
        List<String> cols = new ArrayList<>(names);
        int first = 0;
        if (header && !rows.isEmpty()) {
            if (cols.isEmpty()) cols.addAll(split(rows.get(0), delimiter));
            first = 1;
        }
        StringBuilder sb = new StringBuilder();
        for (int r = first; r < rows.size(); r++) {
            List<String> values = split(rows.get(r), delimiter);
            int width = 0;
            for (int i = 0; i < values.size(); i++) width = Math.max(width, name(cols, i).length());
            sb.append("Record ").append(r - first + 1).append('\n');
            for (int i = 0; i < values.size(); i++) {
                sb.append("  ").append(pad(name(cols, i), width)).append(" : ").append(values.get(i)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String name(List<String> cols, int i) {
        return i < cols.size() ? cols.get(i) : "Field " + (i + 1);
    }

    private static String pad(String s, int width) {
        return s + " ".repeat(Math.max(0, width - s.length()));
    }

    /** Two ruler lines for the given width: tens above, units below. */
    private static String ruler(int width) {
        StringBuilder tens = new StringBuilder();
        StringBuilder units = new StringBuilder();
        for (int i = 1; i <= width; i++) {
            tens.append(i % 10 == 0 ? (char) ('0' + (i / 10) % 10) : ' ');
            units.append((char) ('0' + i % 10));
        }
        return tens.toString().stripTrailing() + '\n' + units + '\n';
    }
}
