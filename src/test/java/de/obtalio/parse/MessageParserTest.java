package de.obtalio.parse;

import de.obtalio.model.ParsedMessage;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class MessageParserTest {

    @Test
    void versionOneRfhHeaderIsReadBeforeTheContent() {
        byte[] nameValues = "OPT_APP_GRP Orders".getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = "hello".getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer b = ByteBuffer.allocate(32 + nameValues.length + body.length);
        b.put("RFH ".getBytes(StandardCharsets.ISO_8859_1)).putInt(1).putInt(32 + nameValues.length)
                .putInt(273).putInt(819).put("MQSTR   ".getBytes(StandardCharsets.ISO_8859_1)).putInt(0)
                .put(nameValues).put(body);

        ParsedMessage parsed = MessageParser.parse(b.array(), "MQHRF   ", 819, 273);
        assertEquals(1, parsed.headers().size());
        assertEquals("MQRFH", parsed.headers().get(0).name());
        assertEquals("OPT_APP_GRP Orders", parsed.headers().get(0).fields().get("NameValueString"));
        assertEquals("MQSTR", parsed.format());
        assertEquals("hello", parsed.text());
    }
}
