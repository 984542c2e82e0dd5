/*
 * Splits a raw MQ message body into a chain of headers, an optional PCF block and the remaining
 * content, then classifies that content. parse walks the bytes from offset 0, at each step
 * matching the current format name plus a four-byte tag against one of three header layouts; a
 * consumed header advances the offset and can replace the format, CCSID and encoding used for what
 * follows. After the chain, a PCF format hands the rest to PcfDecoder; otherwise the content is
 * decoded with the current CCSID and tested in turn for binary, XML or SOAP, JSON, delimited
 * records, fixed-length records and plain text, each with a short summary string. The private
 * helpers flatten RFH2 folders and build the XML and JSON summaries.
 */
package de.obtalio.parse;

import de.obtalio.config.RecordLayout;
import de.obtalio.model.Mqmd;
import de.obtalio.model.ParsedMessage;
import de.obtalio.util.Bytes;
import de.obtalio.util.Json;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Zerlegt die Payload einer Nachricht in MQ-Header (MQRFH/MQRFH2/MQDLH/MQXQH),
 * einen PCF-Block und den Nutzinhalt.
 */
public final class MessageParser {
    /** Höchstzahl verketteter Header, die nacheinander gelesen werden. */
    private static final int MAX_DEPTH = 16;

    /**
     * One shared factory, configured once by createStax and used by every xmlSummary call.
     */
    private static final XMLInputFactory STAX = createStax();

    private MessageParser() {}

    public static ParsedMessage parse(byte[] data, String fmt, int ccsid, int encoding) {
        List<ParsedMessage.Header> headers = new ArrayList<>();
        int off = 0;
        // A null format becomes empty, which matches no header branch.
        String format = fmt == null ? "" : fmt.trim();
        // cs and enc start as the descriptor's values and are replaced by each header that names a
        // positive CCSID or encoding.
        int cs = ccsid;
        int enc = encoding;

        // The chain ends at the first step that matches no header, at a bad RFH length, at an XQH
        // without embedded descriptor, or after MAX_DEPTH headers.
        for (int depth = 0; depth < MAX_DEPTH; depth++) {
            int remaining = data.length - off;
            // The 36-byte minimum covers every fixed field read below, up to NameValueCCSID at
            // off+32.
            if (("MQHRF2".equals(format) || "MQHRF".equals(format)) && remaining >= 36 && startsWith(data, off, "RFH ")) {
                // Integers are read at absolute indexes in the byte order of the current encoding,
                // so the buffer's position never matters.
                ByteBuffer b = ByteBuffer.wrap(data).order(Bytes.orderFor(enc));
                int version = b.getInt(off + 4);
                int length = b.getInt(off + 8);
                // The length must cover the 32 fixed bytes and fit in what remains; with 100 bytes
                // left and a length of 120 the loop stops and those bytes stay content.
                if (length < 32 || length > remaining) break;
                int encRfh = b.getInt(off + 12);
                int ccsidRfh = b.getInt(off + 16);
                String nextFormat = new String(data, off + 20, 8, StandardCharsets.ISO_8859_1).trim();
                int flags = b.getInt(off + 28);
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("Version", version);
                fields.put("StrucLength", length);
                fields.put("Encoding", encRfh);
                fields.put("CCSID", ccsidRfh);
                fields.put("Format", nextFormat.isEmpty() ? "(MQFMT_NONE)" : nextFormat);
                fields.put("Flags", flags);
                if (version >= 2 && length >= 36) {
                    int nvCcsid = b.getInt(off + 32);
                    fields.put("NameValueCCSID", nvCcsid);
                    Charset nvCharset = Bytes.charsetFor(nvCcsid);
                    int p = off + 36;
                    int end = off + length;
                    int folder = 0;
                    // Each folder is a 4-byte length followed by that many bytes; a header of
                    // length 100 with one 40-byte folder ends at off+80, and the loop stops on a
                    // non-positive length or one that overruns the header.
                    while (p + 4 <= end) {
                        int len = b.getInt(p); p += 4;
                        if (len <= 0 || p + len > end) break;
                        // NUL padding is turned into spaces so trim can remove it.
                        String xml = new String(data, p, len, nvCharset).replace('\0', ' ').trim();
                        p += len;
                        folder++;
                        addFolder(fields, xml, folder);
                    }
                    headers.add(new ParsedMessage.Header("MQRFH2", fields));
                } else {
                    // Version 1 or a short header: everything after the first 32 bytes is one
                    // string, decoded with the current CCSID, not the header's own.
                    fields.put("NameValueString", new String(data, off + 32, length - 32,
                            Bytes.charsetFor(cs)).replace('\0', ' ').trim());
                    headers.add(new ParsedMessage.Header("MQRFH", fields));
                }
                off += length;
                format = nextFormat;
                // Zero or negative values keep the CCSID and encoding inherited from before this
                // header.
                if (ccsidRfh > 0) cs = ccsidRfh;
                if (encRfh > 0) enc = encRfh;
            } else if ("MQDEAD".equals(format) && remaining >= 172 && startsWith(data, off, "DLH ")) {
                ByteBuffer b = ByteBuffer.wrap(data).order(Bytes.orderFor(enc));
                Charset chs = Bytes.charsetFor(cs);
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("Reason", b.getInt(off + 8));
                fields.put("DestQName", new String(data, off + 12, 48, chs).trim());
                fields.put("DestQMgrName", new String(data, off + 60, 48, chs).trim());
                int encDlh = b.getInt(off + 108);
                int ccsidDlh = b.getInt(off + 112);
                String nextFormat = new String(data, off + 116, 8, chs).trim();
                fields.put("Encoding", encDlh);
                fields.put("CCSID", ccsidDlh);
                fields.put("Format", nextFormat);
                fields.put("PutApplType", b.getInt(off + 124));
                fields.put("PutApplName", new String(data, off + 128, 28, chs).trim());
                // A put date or time that parsePut cannot read gives null, shown as "?".
                Instant dlhPut = Mqmd.parsePut(
                        new String(data, off + 156, 8, chs), new String(data, off + 164, 8, chs)
                );
                fields.put("PutDateTime", dlhPut == null ? "?" : dlhPut.toString());
                headers.add(new ParsedMessage.Header("MQDLH", fields));
                off += 172;
                format = nextFormat;
                if (ccsidDlh > 0) cs = ccsidDlh;
                if (encDlh > 0) enc = encDlh;
            } else if ("MQXMIT".equals(format) && remaining >= 428 && startsWith(data, off, "XQH ")) {
                Charset chs = Bytes.charsetFor(cs);
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("RemoteQName", new String(data, off + 8, 48, chs).trim());
                fields.put("RemoteQMgrName", new String(data, off + 56, 48, chs).trim());
                byte[] embedded = Arrays.copyOfRange(data, off + 104, off + 428);
                if (!Mqmd.looksLikeMqmd(embedded)) {
                    // Kein eingebettetes MQMD: Header vermerken und die Kette hier beenden.
                    headers.add(new ParsedMessage.Header("MQXQH", fields));
                    off += 428;
                    break;
                }
                Mqmd embeddedMd = Mqmd.fromBinary(embedded);
                fields.put("MsgDesc", embeddedMd.toDisplay());
                headers.add(new ParsedMessage.Header("MQXQH", fields));
                off += 428;
                // The next format, CCSID and encoding come from the embedded descriptor, not from
                // this header.
                format = embeddedMd.format.trim();
                if (embeddedMd.ccsid > 0) cs = embeddedMd.ccsid;
                if (embeddedMd.encoding > 0) enc = embeddedMd.encoding;
            } else {
                break;
            }
        }

        // PCF-Block
        if (PcfDecoder.isPcfFormat(format)) {
            // Decoding starts at the offset after the header chain with the final encoding and
            // CCSID; a null result falls through to normal classification.
            PcfDecoder.Result pcf = PcfDecoder.decode(data, off, enc, cs);
            if (pcf != null) {
                headers.add(new ParsedMessage.Header("PCF", pcf.fields()));
                // Content is what follows the PCF block; Math.min clamps the start to the array
                // end, giving an empty array if the reported length overruns.
                byte[] content = Arrays.copyOfRange(data, Math.min(data.length, off + pcf.length()), data.length);
                return new ParsedMessage(headers, content, null, ParsedMessage.PayloadType.PCF,
                        pcf.summary(), format, cs);
            }
        }

        // With no headers consumed the original array is reused without copying.
        byte[] content = off == 0 ? data : Arrays.copyOfRange(data, off, data.length);
        if (content.length == 0) {
            return new ParsedMessage(headers, content, "", ParsedMessage.PayloadType.EMPTY, "", format, cs);
        }
        // The whole content is decoded with the final CCSID before the binary test runs on the
        // text.
        String text = new String(content, Bytes.charsetFor(cs));
        if (looksBinary(text)) {
            return new ParsedMessage(headers, content, null, ParsedMessage.PayloadType.BINARY,
                    content.length + " bytes", format, cs);
        }
        // BOM and leading whitespace are removed only for detection; the stored text keeps them.
        String stripped = Bytes.stripBom(text).stripLeading();
        if (stripped.startsWith("<")) {
            String[] rootAndSummary = xmlSummary(stripped);
            // The reader is namespace aware, so an Envelope root is recognised whatever its
            // prefix.
            ParsedMessage.PayloadType type = "Envelope".equals(rootAndSummary[0])
                    ? ParsedMessage.PayloadType.SOAP : ParsedMessage.PayloadType.XML;
            return new ParsedMessage(headers, content, text, type, rootAndSummary[1], format, cs);
        }
        if (stripped.startsWith("{") || stripped.startsWith("[")) {
            return new ParsedMessage(headers, content, text, ParsedMessage.PayloadType.JSON,
                    jsonSummary(stripped), format, cs);
        }
        String delimiter = RecordFormatter.detectDelimiter(stripped);
        if (delimiter != null) {
            List<String> rows = RecordFormatter.lines(stripped);
            // The field count comes from the first row only.
            int cols = RecordFormatter.split(rows.get(0), delimiter).size();
            // Example summary: "3 records · 5 fields · delimiter ; · " followed by the first row
            // cut to 60 chars.
            return new ParsedMessage(headers, content, text, ParsedMessage.PayloadType.DELIMITED,
                    rows.size() + (rows.size() == 1 ? " record" : " records") + " · " + cols + " fields"
                    + " · delimiter " + RecordLayout.printable(delimiter)
                    + " · " + abbreviate(rows.get(0)), format, cs);
        }
        int fixedWidth = RecordFormatter.detectFixedLength(stripped);
        if (fixedWidth > 0) {
            int rows = RecordFormatter.lines(stripped).size();
            return new ParsedMessage(headers, content, text, ParsedMessage.PayloadType.FIXED,
                    rows + " records of " + fixedWidth + " chars · "
                    + abbreviate(RecordFormatter.lines(stripped).get(0)), format, cs);
        }
        // An empty stripped text gives an empty first line; longer lines are cut at 80 chars with
        // an ellipsis.
        String firstLine = stripped.lines().findFirst().orElse("");
        return new ParsedMessage(headers, content, text, ParsedMessage.PayloadType.TEXT,
                firstLine.length() > 80 ? firstLine.substring(0, 80) + "…" : firstLine, format, cs);
    }

    private static String abbreviate(String line) {
        return line.length() > 60 ? line.substring(0, 60) + "…" : line;
    }

    /**
     * The folder's root element name becomes the key; a repeated name merges into the earlier map,
     * later values overwriting equal keys, while a folder that fails to parse is kept raw under
     * "folderN" with N its 1-based position.
     */
    private static void addFolder(Map<String, Object> fields, String xml, int number) {
        try {
            Element root = XmlTools.parseSimple(xml).getDocumentElement();
            Map<String, Object> flat = new LinkedHashMap<>();
            flatten(root, "", flat);
            String name = root.getNodeName();
            // gleichnamige Folder zusammenführen
            if (fields.get(name) instanceof Map<?, ?> existing) {
                @SuppressWarnings("unchecked")
                Map<String, Object> merged = (Map<String, Object>) existing;
                merged.putAll(flat);
            } else {
                fields.put(name, flat);
            }
        } catch (Exception e) {
            // ein kaputter Folder bleibt als Rohtext sichtbar
            fields.put("folder" + number, xml);
        }
    }

    /**
     * Only leaf elements below the root are stored, keyed by their dotted path:
     * <usr><a><b>x</b></a></usr> gives "a.b" = "x"; attributes are ignored and a repeated path
     * keeps the last value.
     */
    private static void flatten(Element el, String prefix, Map<String, Object> out) {
        boolean hasChildElements = false;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                hasChildElements = true;
                flatten(child, prefix.isEmpty() ? child.getNodeName() : prefix + "." + child.getNodeName(), out);
            }
        }
        if (!hasChildElements && !prefix.isEmpty()) out.put(prefix, el.getTextContent().trim());
    }

    /**
     * Checks at most the first 4,000 chars: any NUL means binary, else it counts control chars
     * other than \n, \r and \t. With 4,000 chars, 201 of them give 4,020 > 4,000 and mean binary,
     * 200 do not; empty text is never binary.
     */
    private static boolean looksBinary(String text) {
        int sample = Math.min(text.length(), 4000);
        int ctrl = 0;
        for (int i = 0; i < sample; i++) {
            char c = text.charAt(i);
            if (c == 0) return true;
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') ctrl++;
        }
        return sample > 0 && ctrl * 20 > sample; // >5 % Steuerzeichen
    }

    /**
     * Returns the root's local name and a summary, reading at most 5,000 events. A non-Envelope
     * root stops at once with the root name plus any IntObjectName attribute in parentheses; an
     * Envelope is scanned until the first element after Body, giving "SOAP › name".
     */
    private static String[] xmlSummary(String xml) {
        String root = null;
        String summary = "";
        try {
            XMLStreamReader r = STAX.createXMLStreamReader(new StringReader(xml));
            try {
                int events = 0;
                boolean body = false;
                while (r.hasNext() && events++ < 5000) {
                    if (r.next() != XMLStreamConstants.START_ELEMENT) continue;
                    String local = r.getLocalName();
                    if (root == null) {
                        root = local;
                        String ion = r.getAttributeValue(null, "IntObjectName");
                        if (ion != null && !ion.isBlank()) summary = " (" + ion + ")";
                        if (!"Envelope".equals(local)) break;
                    } else if (!body && "Body".equals(local)) {
                        body = true;
                    } else if (body) {
                        return new String[]{"Envelope", "SOAP › " + local};
                    }
                }
            } finally {
                r.close();
            }
        } catch (Exception e) {
            // An error before the root was found marks the text unreadable; after that the root
            // already read is kept.
            if (root == null) return new String[]{"", "(XML not readable)"};
            // Wurzel wurde schon gelesen; ein kaputter Schwanz reicht nicht für „nicht lesbar"
        }
        // No start element at all gives an empty root and summary.
        if (root == null) return new String[]{"", ""};
        return new String[]{root, "Envelope".equals(root) ? "SOAP (no body)" : root + summary};
    }

    /**
     * An object shows its first four keys in the parsed map's iteration order, with ", …" when
     * there are more; an array shows its size; any other value gives an empty summary.
     */
    private static String jsonSummary(String json) {
        try {
            Object v = Json.parse(json);
            if (v instanceof Map<?, ?> map) {
                return "{" + String.join(", ", map.keySet().stream().map(String::valueOf).limit(4).toList())
                        + (map.size() > 4 ? ", …" : "") + "}";
            }
            if (v instanceof List<?> list) return "[" + list.size() + " elements]";
        } catch (RuntimeException e) {
            return "(JSON not well-formed)";
        }
        return "";
    }

    /**
     * Each char is cast to a byte, so only single-byte tags such as "RFH " match; fewer bytes left
     * than the tag's length gives false.
     */
    private static boolean startsWith(byte[] data, int off, String s) {
        if (data.length - off < s.length()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (data[off + i] != (byte) s.charAt(i)) return false;
        }
        return true;
    }

    /**
     * DTD support and external entities are switched off; namespace awareness lets getLocalName
     * drop prefixes.
     */
    private static XMLInputFactory createStax() {
        XMLInputFactory f = XMLInputFactory.newInstance();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        f.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        return f;
    }
}
