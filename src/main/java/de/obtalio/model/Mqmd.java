/*
 * Mutable copy of an MQ message descriptor whose public fields start with defaults for a new
 * descriptor. fromBinary decodes a binary descriptor at fixed offsets. It picks the byte order
 * from the version word and the string charset from the first byte. Callers are expected to check
 * the data with looksLikeMqmd first. toDisplay turns the fields into an ordered label-to-text map,
 * using the name helpers for numeric codes.
 */
package de.obtalio.model;

import de.obtalio.util.Bytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;

public final class Mqmd {

    /**
     * A version 2 descriptor adds 40 bytes after the version 1 layout: a 24-byte group ID and four
     * 4-byte integers (364 - 324 = 40).
     */
    public static final int LEN_V1 = 324;
    public static final int LEN_V2 = 364;

    /**
     * fromBinary overwrites every default except the version 2 fields, which stay as set here when
     * the data is version 1 or shorter than LEN_V2.
     */
    public int version = 2;
    public int report;
    public int msgType;
    public int expiry = -1;
    public int feedback;
    public int encoding;
    public int ccsid;
    public String format = "";
    public int priority;
    public int persistence;
    public byte[] msgId = new byte[24];
    public byte[] correlId = new byte[24];
    public int backoutCount;
    public String replyToQ = "";
    public String replyToQMgr = "";
    public String userId = "";
    public byte[] accountingToken = new byte[32];
    public String applIdentityData = "";
    public int putApplType;
    public String putApplName = "";
    public Instant putInstant;
    public String applOriginData = "";
    public byte[] groupId = new byte[24];
    public int msgSeqNumber = 1;
    public int offset;
    public int msgFlags;
    public int originalLength = -1;

    /** An MQMD at the start of the data: "MD  " (ASCII) or 0xD4C44040 (EBCDIC). */
    public static boolean looksLikeMqmd(byte[] data) {
        // fromBinary reads up to offset 323, so shorter data cannot be decoded.
        if (data == null || data.length < LEN_V1) {
            return false;
        }
        boolean asciiMd = data[0] == 'M' && data[1] == 'D' && data[2] == ' ' && data[3] == ' ';
        boolean ebcdicMd = data[0] == (byte) 0xD4 && data[1] == (byte) 0xC4
                && data[2] == (byte) 0x40 && data[3] == (byte) 0x40;
        return asciiMd || ebcdicMd;
    }

    /**
     * Precondition: data holds at least LEN_V1 bytes, otherwise the absolute reads throw
     * IndexOutOfBoundsException. Only the first byte decides between the EBCDIC and ISO-8859-1
     * string decoding.
     */
    public static Mqmd fromBinary(byte[] data) {
        // EBCDIC MQMDs are decoded as CCSID 500
        Charset strCharset = (data[0] == (byte) 0xD4) ? Bytes.charsetFor(500) : StandardCharsets.ISO_8859_1;

        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Version at offset 4: valid MQMD version or swapped byte order?
        int version = bb.getInt(4);
        if (version != 1 && version != 2) {
            bb.order(ByteOrder.LITTLE_ENDIAN);
        }

        Mqmd m = new Mqmd();
        m.version = bb.getInt(4);
        m.report = bb.getInt(8);
        m.msgType = bb.getInt(12);
        m.expiry = bb.getInt(16);
        m.feedback = bb.getInt(20);
        m.encoding = bb.getInt(24);
        m.ccsid = bb.getInt(28);
        m.format = str(data, 32, 8, strCharset);
        m.priority = bb.getInt(40);
        m.persistence = bb.getInt(44);
        m.msgId = slice(data, 48, 24);
        m.correlId = slice(data, 72, 24);
        m.backoutCount = bb.getInt(96);
        m.replyToQ = str(data, 100, 48, strCharset);
        m.replyToQMgr = str(data, 148, 48, strCharset);
        m.userId = str(data, 196, 12, strCharset);
        m.accountingToken = slice(data, 208, 32);
        m.applIdentityData = str(data, 240, 32, strCharset);
        m.putApplType = bb.getInt(272);
        m.putApplName = str(data, 276, 28, strCharset);
        // Date and time are 8 characters each; an unparsable pair leaves putInstant null.
        m.putInstant = parsePut(str(data, 304, 8, strCharset), str(data, 312, 8, strCharset));
        m.applOriginData = str(data, 320, 4, strCharset);

        // Fields that are not read keep their defaults: zero group ID, sequence 1, offset 0, flags
        // 0 and original length -1.
        if (m.version >= 2 && data.length >= LEN_V2) {
            m.groupId = slice(data, 324, 24);
            m.msgSeqNumber = bb.getInt(348);
            m.offset = bb.getInt(352);
            m.msgFlags = bb.getInt(356);
            m.originalLength = bb.getInt(360);
        }
        return m;
    }

    /**
     * Any runtime failure returns null, for example a blank or short date, non-digit characters or
     * an out-of-range field. Time example: "1234567" is padded to "12345670", giving 12:34:56 and
     * 70 hundredths, which is 700,000,000 ns.
     */
    public static Instant parsePut(String date, String time) {
        try {
            String d = date.trim(); // YYYYMMDD
            String t = (time.trim() + "00000000").substring(0, 8); // HHMMSSTH (hundredths), missing digits padded with 0
            return LocalDateTime.of(
                    Integer.parseInt(d.substring(0, 4)),
                    Integer.parseInt(d.substring(4, 6)),
                    Integer.parseInt(d.substring(6, 8)),
                    Integer.parseInt(t.substring(0, 2)),
                    Integer.parseInt(t.substring(2, 4)),
                    Integer.parseInt(t.substring(4, 6)),
                    Integer.parseInt(t.substring(6, 8)) * 10_000_000)
                    .toInstant(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Copies the bytes, so the returned array shares no storage with data.
     */
    private static byte[] slice(byte[] data, int ofs, int len) {
        byte[] result = new byte[len];
        System.arraycopy(data, ofs, result, 0, len);
        return result;
    }

    private static String str(byte[] data, int ofs, int len, Charset cs) {
        // NUL padding becomes spaces, and trim then removes padding at both ends.
        return new String(data, ofs, len, cs).replace('\0', ' ').trim();
    }

    // ---- Display ----

    public LinkedHashMap<String, Object> toDisplay() {
        // Insertion order fixes the display order. The token, identity and origin entries appear
        // only when they are non-empty.
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        m.put("MsgId", id(msgId));
        m.put("CorrelId", id(correlId));
        m.put("MsgType", msgType + " (" + msgTypeName(msgType) + ")");
        m.put("Format", format.isBlank() ? "(MQFMT_NONE)" : format.trim());
        m.put("CCSID", ccsid + " (" + Bytes.ccsidName(ccsid) + ")");
        m.put("Encoding", String.format("0x%X (%d)", encoding, encoding));
        m.put("Persistence", persistence + " (" + persistenceName(persistence) + ")");
        m.put("Priority", priority);
        // Expiry counts tenths of a second, and integer division truncates: 35 shows as "35 (= 3
        // s)".
        m.put("Expiry", expiry < 0 ? "-1 (unlimited)" : expiry + " (= " + expiry / 10 + " s)");
        m.put("BackoutCount", backoutCount);
        m.put("ReplyToQ", replyToQ.trim());
        m.put("ReplyToQMgr", replyToQMgr.trim());
        m.put("UserId", userId.trim());
        m.put("PutApplType", putApplType + " (" + applTypeName(putApplType) + ")");
        m.put("PutApplName", putApplName.trim());
        // Shown in UTC with two fractional digits and labelled GMT.
        m.put("PutDateTime", putInstant == null ? "(unknown)" : PUT_FMT.format(putInstant) + " GMT");
        m.put("Report", String.format("0x%08X", report));
        m.put("Feedback", feedback);
        if (!Bytes.allZero(accountingToken)) {
            m.put("AccountingToken", Bytes.hex(accountingToken));
        }
        if (!applIdentityData.isBlank()) {
            m.put("ApplIdentityData", applIdentityData.trim());
        }
        if (!applOriginData.isBlank()) {
            m.put("ApplOriginData", applOriginData.trim());
        }
        // This depends on the version field alone, so a version 2 descriptor decoded from data
        // shorter than LEN_V2 shows the default values here.
        if (version >= 2) {
            m.put("GroupId", id(groupId));
            m.put("MsgSeqNumber", msgSeqNumber);
            m.put("Offset", offset);
            m.put("MsgFlags", String.format("0x%08X", msgFlags));
            m.put("OriginalLength", originalLength);
        }
        return m;
    }

    /**
     * An all-zero ID shows as MQMI_NONE. Otherwise it shows as hex followed by the printable form
     * in quotes.
     */
    private static String id(byte[] b) {
        if (Bytes.allZero(b)) {
            return "0 (MQMI_NONE)";
        }
        return Bytes.hex(b) + "  '" + Bytes.printable(b) + "'";
    }

    /**
     * The formatter needs a zone to format an Instant; "SS" prints hundredths, the precision of
     * the put time.
     */
    private static final DateTimeFormatter PUT_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SS").withZone(ZoneOffset.UTC);

    public static String msgTypeName(int t) {
        return switch (t) {
            case 1 -> "Request";
            case 2 -> "Reply";
            case 4 -> "Report";
            case 8 -> "Datagram";
            // Unlisted codes from 0x10000 up are labelled application-defined, and any other
            // unlisted code "?".
            default -> t >= 0x10000 ? "application-defined" : "?";
        };
    }

    public static String persistenceName(int p) {
        return switch (p) {
            case 0 -> "Non-Persistent";
            case 1 -> "Persistent";
            case 2 -> "as queue definition";
            default -> "?";
        };
    }

    public static String applTypeName(int t) {
        return switch (t) {
            case 1 -> "CICS";
            case 2 -> "z/OS";
            case 6 -> "UNIX";
            case 7 -> "QMGR";
            case 9 -> "Windows";
            case 11 -> "Windows NT";
            case 26 -> "Broker";
            case 28 -> "Java";
            case 37 -> "AMQP";
            default -> "?";
        };
    }
}
