package de.obtalio.parse;

import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import de.obtalio.Samples;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EventFormatterTest {

    private static final EventFormatter.Options OPTIONS =
            new EventFormatter.Options(true, true, true, 400, ZoneOffset.UTC, false);
    private static final Instant PUT = Instant.parse("2026-12-22T08:00:02.500Z");

    @Test
    void queueManagerEventShowsItsDecodedPcf() throws Exception {
        PCFMessage event = new PCFMessage(MQConstants.MQCFT_EVENT, MQConstants.MQCMD_Q_MGR_EVENT, 1, true);
        event.getHeader().setReason(MQConstants.MQRC_NOT_AUTHORIZED);
        event.addParameter(MQConstants.MQIACF_REASON_QUALIFIER, MQConstants.MQRQ_OPEN_NOT_AUTHORIZED);
        event.addParameter(MQConstants.MQCACF_USER_IDENTIFIER, "batchusr");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        event.write(new DataOutputStream(bytes));
        bytes.write("tail".getBytes());

        String text = EventFormatter.format(Samples.message("SYSTEM.ADMIN.QMGR.EVENT", "MQEVENT", 819, 273,
                bytes.toByteArray(), PUT), OPTIONS, 1, 1);
        assertTrue(text.contains("\"Command\" => \"MQCMD_Q_MGR_EVENT\""), text);
        assertTrue(text.contains("\"Reason\" => \"MQRC_NOT_AUTHORIZED\""));
        assertTrue(text.contains("\"MQIACF_REASON_QUALIFIER\" => \"MQRQ_OPEN_NOT_AUTHORIZED\""));
        assertTrue(text.contains("\"MQCACF_USER_IDENTIFIER\" => \"batchusr\""));
        assertTrue(text.contains("\"content\" => \"MQCMD_Q_MGR_EVENT · MQRC_NOT_AUTHORIZED · 2 parameters\""));
        assertTrue(text.contains("(PCF content see above; 4 more bytes)"));
    }

    @Test
    void ordinaryMessageGetsTheEventBlock() {
        String text = EventFormatter.format(Samples.text("APP.TEXT", "hello", PUT), OPTIONS, 3, 10);
        assertTrue(text.contains(" #3/10   2026-12-22 08:00:02.50   Development › QM.DEV1 › APP.TEXT"));
        assertTrue(text.contains("\n{\n     \"@timestamp\" => 2026-12-22T08:00:02.500Z,\n"), text);
        assertTrue(text.contains("          \"queue\" => \"APP.TEXT\",\n"));
        assertTrue(text.endsWith("\n── Payload  ·  Text  ·  5 bytes " + "─".repeat(68) + "\nhello\n\n"), text);
    }

    @Test
    void rubyDebugNestsAlignsAndEscapes() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("a", "say \"hi\"\\\n\tend\u0001");
        inner.put("list", List.of(1, Map.of("k", true)));
        inner.put("none", null);
        inner.put("empty", Map.of());
        Map<String, Object> top = new LinkedHashMap<>();
        top.put("nested", inner);
        top.put("t", new RubyDebug.Raw("2026-01-01T00:00:00Z"));
        StringBuilder sb = new StringBuilder();
        RubyDebug.write(sb, top, 0);
        assertEquals("""
                {
                    "nested" => {
                            "a" => "say \\"hi\\"\\\\\\n\\tend\\u0001",
                         "list" => [
                            [0] 1,
                            [1] {
                                "k" => true
                            }
                        ],
                         "none" => nil,
                        "empty" => {}
                    },
                         "t" => 2026-01-01T00:00:00Z
                }
                """, sb.toString());
    }
}
