/*
 * Decodes a PCF block (command server replies, event messages) with the MQ client's PCFMessage:
 * the MQCFH header fields and every parameter under its symbolic name, values resolved to constant
 * names where the client knows them. The summary names the command and the reason.
 */
package de.obtalio.parse;

import com.ibm.mq.MQMessage;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.ibm.mq.headers.pcf.PCFParameter;
import de.obtalio.util.Bytes;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PcfDecoder {

    public record Result(Map<String, Object> fields, int length, String summary) {
    }

    private PcfDecoder() {
    }

    /** MQFMT_ADMIN, MQFMT_EVENT and MQFMT_PCF carry a PCF block. */
    public static boolean isPcfFormat(String format) {
        String f = format == null ? "" : format.trim();
        return f.equals(MQConstants.MQFMT_ADMIN.trim()) || f.equals(MQConstants.MQFMT_EVENT.trim())
                || f.equals(MQConstants.MQFMT_PCF.trim());
    }

    /** The PCF block at offset, or null when the bytes there are no valid PCF message. */
    public static Result decode(byte[] data, int offset, int encoding, int ccsid) {
        PCFMessage pcf;
        try {
            MQMessage msg = new MQMessage();
            msg.encoding = encoding;
            msg.characterSet = ccsid;
            msg.write(data, offset, data.length - offset);
            msg.seek(0);
            pcf = new PCFMessage(msg);
        } catch (Exception e) {
            return null;
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        String command = name(pcf.getCommand(), "MQCMD_.*");
        String reason = name(pcf.getReason(), "MQRC_.*");
        fields.put("Type", name(pcf.getType(), "MQCFT_.*"));
        fields.put("Command", command);
        fields.put("MsgSeqNumber", pcf.getMsgSeqNumber());
        fields.put("Control", name(pcf.getControl(), "MQCFC_.*"));
        fields.put("CompCode", name(pcf.getCompCode(), "MQCC_.*"));
        fields.put("Reason", reason);
        fields.put("ParameterCount", pcf.getParameterCount());
        Enumeration<?> params = pcf.getParameters();
        while (params.hasMoreElements()) {
            PCFParameter p = (PCFParameter) params.nextElement();
            Object v = p.getValue();
            String text = v instanceof String s ? s.trim()
                    : v instanceof int[] a ? Arrays.toString(a)
                    : v instanceof String[] a ? Arrays.toString(a)
                    : v instanceof byte[] b ? Bytes.hex(b)
                    : p.decodeValue().isEmpty() ? p.getStringValue() : p.decodeValue();
            // An id shared by several constants is named by all of them; the first is the PCF name.
            fields.put(p.getParameterName().split("/")[0], text);
        }
        String summary = command + (pcf.getReason() != 0 ? " · " + reason : "")
                + " · " + pcf.getParameterCount() + " parameters";
        return new Result(fields, pcf.size(), summary);
    }

    private static String name(int value, String filter) {
        String n = MQConstants.lookup(value, filter);
        return n == null || n.isEmpty() ? String.valueOf(value) : n;
    }
}
