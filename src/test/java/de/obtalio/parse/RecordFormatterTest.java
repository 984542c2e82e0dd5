package de.obtalio.parse;

import de.obtalio.Samples;
import de.obtalio.config.AppConfig;
import de.obtalio.config.RecordLayout;
import de.obtalio.model.BrowsedMessage;
import de.obtalio.model.ParsedMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RecordFormatterTest {

    private static final Instant PUT = Instant.parse("2026-12-22T23:50:40Z");

    @AfterEach
    void noLayouts() {
        RecordFormatter.setLayouts(List.of());
    }

    private static String format(BrowsedMessage m, RecordFormatter.Mode mode) {
        return EventFormatter.format(m, new EventFormatter.Options(true, true, true, 400, ZoneOffset.UTC, false, mode), 1, 1);
    }

    private static List<RecordFormatter.Mode> modesOf(String json, Path dir) throws Exception {
        AppConfig cfg = AppConfig.load(Files.writeString(dir.resolve("c.json"), json));
        RecordFormatter.setLayouts(cfg.recordLayouts);
        return RecordFormatter.Mode.all(cfg.recordLayouts);
    }

    @Test
    void configuredLayoutShowsNamedFieldsAndOtherModesChangeTheView() throws Exception {
        List<RecordLayout> layouts = AppConfig.load(Path.of("config", "mq-browser.json")).recordLayouts;
        RecordFormatter.setLayouts(layouts);
        assertEquals("Automatic", RecordFormatter.Mode.all(layouts).get(0).toString());
        BrowsedMessage m = Samples.text("APP.BATCH.FIXED",
                "PAY0000471100012550EUR20261222\nREF0000471300004000EUR20261221\n", PUT);
        assertEquals("Fixed: Batch in", m.typeLabel());
        String auto = format(m, RecordFormatter.Mode.AUTO);
        assertTrue(auto.contains("Record 2\n  Record type  : REF\n  Account      : 00004713\n  Amount       : 40.00\n"), auto);
        assertTrue(auto.contains("\"view\" => \"Fixed: Batch in\""));
        assertTrue(format(m, RecordFormatter.Mode.FIXED).contains("\n         1         2         3\n"
                + "123456789012345678901234567890\nPAY0000471100012550EUR20261222\n"));

        // On another queue the layout does not match: pipe rows get the field list in Automatic.
        BrowsedMessage pipe = Samples.text("APP.BATCH.PIPE", "1001|Anna Berg|Hamburg\n1002|Jonas Wolf|Bremen\n", PUT);
        assertEquals("Delimited", pipe.typeLabel());
        assertTrue(format(pipe, RecordFormatter.Mode.AUTO).contains("Record 2\n  Field 1 : 1002\n  Field 2 : Jonas Wolf\n"));
    }

    @Test
    void zonedPackedBinaryAndHexFieldsAreDecodedFromTheBytes(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        List<RecordFormatter.Mode> modes = modesOf("""
                {"recordLayouts": [{"name": "Host", "type": "fixed", "match": {"format": "HOSTREC"}, "fields": [
                  {"name": "Id", "length": 4},
                  {"name": "Zoned", "length": 4, "type": "zoned", "decimals": 2},
                  {"name": "Packed", "length": 3, "type": "packed", "decimals": 1},
                  {"name": "Binary", "length": 2, "type": "binary"},
                  {"name": "Hex", "length": 2, "type": "hex"}]}]}""", dir);
        byte[] id = "AB12".getBytes(Charset.forName("IBM500"));
        byte[] record = {id[0], id[1], id[2], id[3], (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xD5,
                0x12, 0x34, 0x5D, (byte) 0xFF, (byte) 0xFE, 0x0A, (byte) 0xBC};
        byte[] two = new byte[30];
        System.arraycopy(record, 0, two, 0, 15);
        System.arraycopy(record, 0, two, 15, 15);
        two[22] = (byte) 0xF5;
        two[25] = 0x5C;
        BrowsedMessage m = Samples.message("ANY.Q", "HOSTREC", 500, 785, two, PUT);
        assertEquals(ParsedMessage.PayloadType.BINARY, m.parsed().type());
        RecordFormatter.Rendered r = RecordFormatter.render("ANY.Q", m.parsed(), RecordFormatter.Mode.AUTO);
        assertEquals("""
                Record 1
                  Id     : AB12
                  Zoned  : -1.25
                  Packed : -1234.5
                  Binary : -2
                  Hex    : 0ABC
                Record 2
                  Id     : AB12
                  Zoned  : 1.25
                  Packed : 1234.5
                  Binary : -2
                  Hex    : 0ABC
                """, r.text());
        assertEquals(modes.get(3).toString(), r.label());
        // A forced layout renders even where its match does not apply.
        assertNotNull(RecordFormatter.render("ANY.Q", Samples.text("ANY.Q", "x", PUT).parsed(), modes.get(3)));
        assertNull(RecordFormatter.render("ANY.Q", Samples.text("ANY.Q", "x", PUT).parsed(), RecordFormatter.Mode.AUTO));
    }

    @Test
    void delimiterAndFixedLengthDetection() {
        assertEquals("|", RecordFormatter.detectDelimiter("a|b|c"));
        assertNull(RecordFormatter.detectDelimiter("a|b"), "one line needs two delimiters");
        assertEquals("|", RecordFormatter.detectDelimiter("a|b\nc|d\n"));
        assertNull(RecordFormatter.detectDelimiter("a|b\nc|d|e"), "rows differ in their field count");
        assertEquals("\t", RecordFormatter.detectDelimiter("a\tb\r\nc\td"));
        assertEquals(List.of("a", "", "c", ""), RecordFormatter.split("a||c|", "|"));
        assertEquals(12, RecordFormatter.detectFixedLength("ABCDEFGHIJKL\r\n123456789012\n"));
        assertEquals(0, RecordFormatter.detectFixedLength("ABCDEFGHIJKL"), "a single line is no record set");
        assertEquals(0, RecordFormatter.detectFixedLength("ABCDEFGHIJKL\n12345678901"));
        assertEquals(0, RecordFormatter.detectFixedLength("short\nlines"));
    }
}
