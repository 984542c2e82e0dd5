/*
 * Stand-in for the MQ server: replaces the client's MQQueue when the Maven profile "stubs" is
 * active. Each file in the queue folder is one message, in file name order. A sidecar file
 * "<message file>.mqmd" (properties) may set format, ccsid, encoding, putDateTime (ISO instant),
 * msgId and correlId (hex), persistence, priority, putApplName, userId and replyToQ; without it
 * the put time is the file's modification time, the format MQSTR and the CCSID 1208. Only
 * browsing is served: BROWSE_FIRST, BROWSE_NEXT and BROWSE_MSG_UNDER_CURSOR.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Stream;

public class MQQueue {

    private final List<Path> messages;
    private int cursor = -1;

    MQQueue(Path folder) throws MQException {
        try (Stream<Path> files = Files.list(folder)) {
            messages = files.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().endsWith(".mqmd"))
                    .sorted().toList();
        } catch (IOException e) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_RESOURCE_PROBLEM, this, e);
        }
    }

    public int getCurrentDepth() throws MQException {
        return messages.size();
    }

    public void get(MQMessage msg, MQGetMessageOptions gmo) throws MQException {
        get(msg, gmo, Integer.MAX_VALUE);
    }

    public void get(MQMessage msg, MQGetMessageOptions gmo, int maxLength) throws MQException {
        int at = (gmo.options & MQConstants.MQGMO_BROWSE_FIRST) != 0 ? 0
                : (gmo.options & MQConstants.MQGMO_BROWSE_MSG_UNDER_CURSOR) != 0 ? cursor : cursor + 1;
        if (at < 0 || at >= messages.size()) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_NO_MSG_AVAILABLE, this);
        }
        cursor = at;
        byte[] data;
        try {
            data = Files.readAllBytes(messages.get(at));
            describe(msg, messages.get(at));
            msg.clearMessage();
            boolean cut = data.length > maxLength;
            msg.write(data, 0, cut ? maxLength : data.length);
            msg.seek(0);
            if (cut) {
                boolean accept = (gmo.options & MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG) != 0;
                throw new MQException(accept ? MQConstants.MQCC_WARNING : MQConstants.MQCC_FAILED,
                        accept ? MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED : MQConstants.MQRC_TRUNCATED_MSG_FAILED, this);
            }
        } catch (IOException e) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_RESOURCE_PROBLEM, this, e);
        }
    }

    /** Sets the descriptor fields from the sidecar file, or the defaults without one. */
    private static void describe(MQMessage msg, Path file) throws IOException {
        Properties md = new Properties();
        Path sidecar = file.resolveSibling(file.getFileName() + ".mqmd");
        if (Files.isRegularFile(sidecar)) {
            try (Reader r = Files.newBufferedReader(sidecar)) {
                md.load(r);
            }
        }
        String put = md.getProperty("putDateTime");
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(put != null ? Instant.parse(put).toEpochMilli()
                : Files.getLastModifiedTime(file).toMillis());
        msg.putDateTime = cal;
        msg.format = md.getProperty("format", MQConstants.MQFMT_STRING);
        msg.characterSet = Integer.parseInt(md.getProperty("ccsid", "1208"));
        msg.encoding = Integer.parseInt(md.getProperty("encoding", String.valueOf(MQConstants.MQENC_NATIVE)));
        msg.persistence = Integer.parseInt(md.getProperty("persistence", "0"));
        msg.priority = Integer.parseInt(md.getProperty("priority", "0"));
        msg.messageId = id(md.getProperty("msgId"), file.getFileName().toString());
        msg.correlationId = id(md.getProperty("correlId"), "");
        msg.putApplicationName = md.getProperty("putApplName", "");
        msg.userId = md.getProperty("userId", "");
        msg.replyToQueueName = md.getProperty("replyToQ", "");
    }

    /** 24 bytes from the hex text, else from the fallback text (the file name for a message id). */
    private static byte[] id(String hex, String fallback) {
        byte[] b = hex != null ? HexFormat.of().parseHex(hex) : fallback.getBytes(StandardCharsets.US_ASCII);
        return Arrays.copyOf(b, 24);
    }

    public void close() throws MQException {
        // the message list is a snapshot taken on open; nothing to release
    }
}
