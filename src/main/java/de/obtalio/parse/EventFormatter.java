/*
 * Builds a multi-line text block for one browsed message: a framed header bar with position, time
 * and queue path, then an ordered event map of metadata, MQ headers and payload facts written by
 * RubyDebug, then any sections gathered while pretty-printing XML, and last a footer bar with the
 * payload body. The payload is rendered before the event map because its record view label and the
 * names collected in the shared DecodeContext feed the map's "payload" entry. Options carries all
 * display choices, and displayZone picks UTC over the configured zone when utc is set.
 */
package de.obtalio.parse;

import de.obtalio.model.BrowsedMessage;
import de.obtalio.model.ParsedMessage;
import de.obtalio.util.Bytes;
import de.obtalio.util.Json;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Formats one message as a readable text block: a header bar, an event block with the
 * metadata and headers of the message, decoded sections and finally the payload.
 */
public final class EventFormatter {

    public record Options(boolean pretty, boolean decode, boolean shorten, int shortenThreshold,
                          ZoneId zone, boolean utc, RecordFormatter.Mode mode) {
        /**
         * Six-argument form for callers without a record mode; it delegates with
         * RecordFormatter.Mode.AUTO.
         */
        public Options( boolean pretty, boolean decode, boolean shorten, int shortenThreshold,
                       ZoneId zone, boolean utc) {
            this(pretty, decode, shorten, shortenThreshold, zone, utc, RecordFormatter.Mode.AUTO);
        }

        public ZoneId displayZone() { return utc ? ZoneOffset.UTC : zone; }
    }

    private static final String RULE = "═".repeat(100);

    private EventFormatter() {}

    /**
     * A new formatter is built on each call; the "SS" pattern keeps hundredths of a second, so
     * 12:00:01.237 prints as 12:00:01.23.
     */
    public static DateTimeFormatter timeFormat(ZoneId zone) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS").withZone(zone);
    }

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public static String format(BrowsedMessage bm, Options opt, int index, int total) {
        ParsedMessage pm = bm.parsed();
        ZoneId zone = opt.displayZone();
        // Capacity is only a sizing hint: a 1,000-byte body starts the builder at 6,096 chars.
        StringBuilder sb = new StringBuilder(4096 + pm.body().length * 2);

        // header bar
        String pos = " #" + index + (total > 0 ? "/" + total : "");
        // With index 3 and total 10 the position reads " #3/10"; a total of 0 or less drops the
        // "/total" part.
        String header = pos + "   " + timeFormat(zone).format(bm.time()) + (opt.utc() ? " UTC" : "")
                + "   " + bm.qmgr().env() + " › " + bm.qmgr().name() + " › " + bm.queue() + " ";
        sb.append(RULE).append('\n').append(header).append('\n').append(RULE).append('\n');

        // Resolve the payload upfront so its view can join the event block.
        XmlTools.DecodeContext dctx = new XmlTools.DecodeContext(opt.pretty(), opt.shorten() ? opt.shortenThreshold() : 0);
        // The decode context gets a threshold of 0 when shortening is off; its names and sections
        // are read only after the payload has been rendered.
        String payloadBody;
        String recordView = null;
        String warning = null;
        // A non-null structured rendering wins over the type switch, and its label becomes the
        // record view shown in the event block and footer.
        RecordFormatter.Rendered structured = RecordFormatter.render(bm.queue(), pm, opt.mode());
        if (structured != null) {
            payloadBody = structured.text();
            recordView = structured.label();
        } else {
            payloadBody = switch (pm.type()) {
                case XML, SOAP -> {
                    // Without pretty, XML is shown as is and nothing is decoded into the context.
                    if (!opt.pretty()) yield pm.text();
                    try {
                        yield XmlTools.prettyPrint(pm.text(), opt.decode(), dctx);
                    } catch (Exception e) {
                        // On a parse failure the raw text is kept and the warning is printed
                        // between the footer bar and the body.
                        warning = "XML not well-formed – shown raw (" + e.getMessage() + ")";
                        yield pm.text();
                    }
                }
                // Only the pretty path trims the JSON text before formatting it.
                case JSON -> opt.pretty() ? Json.pretty(pm.text().trim()) : pm.text();
                case TEXT -> pm.text();
                case BINARY -> Bytes.hexDump(pm.body(), 65536);
                // For PCF the body holds the bytes left after the PCF block, so an empty body
                // yields only a pointer to the PCF section.
                case PCF -> pm.body().length == 0
                        ? "(PCF content: see section \"PCF\" above)"
                        : "(PCF content see above; " + pm.body().length + " more bytes)\n"
                        + Bytes.hexDump(pm.body(), 65536);
                // Covers the remaining types, such as DELIMITED and FIXED when no structured
                // rendering applied; a null text prints as "(empty)".
                default -> pm.text() != null ? pm.text() : "(empty)";
            };
        }

        // Event block: timestamp first, then metadata and the headers.
        LinkedHashMap<String, Object> event = new LinkedHashMap<>();
        // Insertion order of the LinkedHashMap is the print order; the timestamp is wrapped in
        // RubyDebug.Raw, unlike the plain values that follow.
        event.put("@timestamp", new RubyDebug.Raw(ISO.format(bm.time())));
        event.put("time", timeFormat(zone).format(bm.time()) + " " + (opt.utc() ? "UTC" : zone.getId()));
        event.put("environment", bm.qmgr().env());
        // The role is appended in parentheses only when it is non-empty.
        event.put("qmgr", bm.qmgr().name() + (bm.qmgr().role().isEmpty() ? "" : " (" + bm.qmgr().role() + ")"));
        event.put("queue", bm.queue());
        event.put("position", bm.position());
        event.put("mqmd", bm.mqmd().toDisplay());

        // Counts each header name so repeats get distinct keys: two MQRFH2 headers become "MQRFH2"
        // and "MQRFH2#2" instead of the second overwriting the first.
        Map<String, Integer> hdrNum = new LinkedHashMap<>();
        for (ParsedMessage.Header h : pm.headers()) {
            int n = hdrNum.merge(h.name(), 1, Integer::sum);
            event.put(n == 1 ? h.name() : h.name() + "#" + n, h.fields());
        }

        LinkedHashMap<String, Object> pl = new LinkedHashMap<>();
        pl.put("type", pm.type().label);
        pl.put("format", pm.format().isBlank() ? "(MQFMT_NONE)" : pm.format());
        pl.put("ccsid", pm.ccsid() + " (" + Bytes.ccsidName(pm.ccsid()) + ")");
        pl.put("bytes", pm.body().length);
        if (!pm.summary().isEmpty()) pl.put("content", pm.summary());
        if (recordView != null) pl.put("view", recordView);
        // The context can report a name more than once; the LinkedHashSet drops repeats while
        // keeping first-seen order.
        if (!dctx.decodedNames().isEmpty()) {
            pl.put("decoded", String.join(", ", new LinkedHashSet<>(dctx.decodedNames())));
        }
        event.put("payload", pl);

        RubyDebug.write(sb, event, 0);

        // decoded sections, then footer bar and payload
        for (XmlTools.Section s : dctx.sections()) {
            // Titles are padded with rules toward about 100 columns: a 10-char title gets 86
            // dashes, and any title of 93 or more chars still gets three.
            sb.append('\n').append("── ").append(s.title()).append(' ')
                    .append("─".repeat(Math.max(3, 96 - s.title().length()))).append('\n');
            sb.append(s.content()).append('\n');
        }
        String viewLabel = recordView != null ? recordView : pm.type().label;
        // "raw" is added only when pretty is off and no record view applied; "%,d" groups digits
        // by the default locale, e.g. 12345 as "12,345".
        String footer = "Payload  ·  " + viewLabel + "  ·  " + String.format("%,d", pm.body().length) + " bytes"
                + (!opt.pretty() && recordView == null ? "  ·  raw" : "");
        sb.append('\n').append("── ").append(footer).append(' ').append("─".repeat(Math.max(3, 96 - footer.length()))).append('\n');
        if (warning != null) sb.append("!! ").append(warning).append('\n');
        // Trailing whitespace is stripped and two newlines appended, so consecutive blocks are
        // separated by one blank line.
        sb.append(payloadBody.stripTrailing()).append("\n\n");
        return sb.toString();
    }
}
