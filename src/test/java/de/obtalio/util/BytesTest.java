/*
 * Tests decoding of an EBCDIC payload by its CCSID, code page names, byte order from an encoding
 * value, strict UTF-8 checking and a hex dump cut at a byte limit.
 */
package de.obtalio.util;

import de.obtalio.model.ParsedMessage;
import de.obtalio.parse.MessageParser;
import org.junit.jupiter.api.Test;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import static org.junit.jupiter.api.Assertions.*;

class BytesTest {

    @Test
    void ebcdicPayloadIsDecodedWithItsCcsid() {
        byte[] data = "Konto 4711: Überweisung €".getBytes(Charset.forName("IBM01141"));
        // The CCSID passed matches the charset used to encode, so the text comes back intact only
        // if the parser decodes with it.
        ParsedMessage pm = MessageParser.parse(data, "MQSTR", 1141, 785);
        assertEquals(ParsedMessage.PayloadType.TEXT, pm.type());
        assertEquals("Konto 4711: Überweisung €", pm.text());
        assertEquals("IBM500", Bytes.ccsidName(500));
    }

    @Test
    void codePagesAndByteOrders() {
        assertEquals("UTF-8", Bytes.ccsidName(1208));
        assertEquals("unknown", Bytes.ccsidName(99999));
        assertEquals(ByteOrder.LITTLE_ENDIAN, Bytes.orderFor(546));
        assertEquals(ByteOrder.BIG_ENDIAN, Bytes.orderFor(273));
        // 0xC3 starts a two-byte sequence but 0x28 is no continuation byte, so strict decoding
        // gives null.
        assertNull(Bytes.strictUtf8(new byte[] {(byte) 0xC3, 0x28}));
    }

    @Test
    void hexDumpStopsAtTheLimit() {
        byte[] data = new byte[40];
        data[0] = 'A';
        String dump = Bytes.hexDump(data, 20);
        assertTrue(dump.startsWith("00000000  41 00"), dump);
        assertTrue(dump.contains("|A...............|"));
        assertTrue(dump.endsWith("... 20 more bytes\n"));
        // Twenty shown bytes make one full 16-byte row and one row of 4, plus the trailer line.
        assertEquals(3, dump.lines().count());
    }
}
