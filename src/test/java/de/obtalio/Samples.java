package de.obtalio;

import de.obtalio.config.AppConfig;
import de.obtalio.model.BrowsedMessage;
import de.obtalio.model.Mqmd;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

/** Messages built the way MqAccess builds them after a browse, for the tests. */
public final class Samples {

    public static final AppConfig.QmgrDef QMGR = new AppConfig.QmgrDef("Development", "QM.DEV1", "", "localhost",
            1414, "DEV.APP.SVRCONN", "", List.of(), "none", null);

    private Samples() {
    }

    public static BrowsedMessage message(String queue, String format, int ccsid, int encoding, byte[] data, Instant put) {
        Mqmd md = new Mqmd();
        md.format = format;
        md.ccsid = ccsid;
        md.encoding = encoding;
        md.putInstant = put;
        return new BrowsedMessage(QMGR, queue, 1, md, data);
    }

    public static BrowsedMessage text(String queue, String text, Instant put) {
        return message(queue, "MQSTR", 1208, 273, text.getBytes(StandardCharsets.UTF_8), put);
    }
}
