package de.obtalio.mq;

import de.obtalio.config.AppConfig;
import de.obtalio.model.BrowsedMessage;
import de.obtalio.model.QueueRef;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Browsing through MqAccess against the stand-in queue manager in stubs/ (profile "stubs"). */
class MqAccessStubTest {

    private final AppConfig cfg = AppConfig.load(Path.of("config", "mq-browser.json"));
    private final List<String> asked = new ArrayList<>();
    private final MqAccess mq = new MqAccess(new MqAccess.CredentialProvider() {
        @Override public MqAccess.Credentials credentials(AppConfig.QmgrDef q) {
            asked.add(q.name());
            return new MqAccess.Credentials(q.user(), "changeit".toCharArray());
        }
        @Override public void invalidate(String user) {
            asked.add("invalidate " + user);
        }
    });

    MqAccessStubTest() throws Exception {
    }

    private AppConfig.QmgrDef qmgr(String name) {
        return cfg.environments.stream().flatMap(e -> e.qmgrs().stream())
                .filter(q -> q.name().equals(name)).findFirst().orElseThrow();
    }

    private List<BrowsedMessage> browse(AppConfig.QmgrDef def, String queue, Instant from, Instant to)
            throws Exception {
        List<BrowsedMessage> hits = new ArrayList<>();
        var qm = mq.connect(def);
        try {
            mq.browse(qm, def, queue, from, to, 0, 0, null, hits::add, () -> false, (s, d, h) -> { });
        } finally {
            MqAccess.disconnect(qm);
        }
        return hits;
    }

    @Test
    void discoversQueuesWithDepthsAndBrowsesATimeWindow() throws Exception {
        AppConfig.QmgrDef dev = qmgr("QM.DEV1");
        MqAccess.Discovery disc = mq.discoverQueues(dev, List.of("*"), n -> !n.startsWith("SYSTEM."));
        assertTrue(disc.queues().contains(new QueueRef(dev, "APP.BULK", 60)), disc.queues().toString());
        assertTrue(disc.queues().contains(new QueueRef(dev, "APP.TEXT", 4)));

        // The window holds the EBCDIC and the RFH2 message of APP.TEXT; the others lie outside.
        List<BrowsedMessage> hits = browse(dev, "APP.TEXT",
                Instant.parse("2026-12-22T14:00:00Z"), Instant.parse("2026-12-22T18:00:00Z"));
        assertEquals(List.of(2, 3), hits.stream().map(BrowsedMessage::position).toList());
        assertEquals("KONTO 4711 GESPERRT - Sperrgrund: Mahnstufe 3", hits.get(0).parsed().text());
        assertEquals("MQRFH2", hits.get(1).parsed().headers().get(0).name());
        assertEquals("Price update for region north", hits.get(1).parsed().text());
        assertEquals(4, browse(dev, "APP.TEXT", null, null).size());
        assertTrue(asked.isEmpty(), "no login on a queue manager without users file");
    }

    @Test
    void loginIsAskedOnlyAfterTheAnonymousConnectIsRefused() throws Exception {
        List<BrowsedMessage> hits = browse(qmgr("QM.PROD1"), "APP.ORDERS.XML", null, null);
        assertEquals(1, hits.size());
        assertEquals(List.of("QM.PROD1"), asked);
    }

    @Test
    void unknownQueueAndQueueManagerGiveTheirReasonCodes() throws Exception {
        var qm = mq.connect(qmgr("QM.DEV1"));
        assertEquals(-1, mq.depth(qm, "NO.SUCH.QUEUE"));
        var e = assertThrows(com.ibm.mq.MQException.class,
                () -> browse(qmgr("QM.DEV1"), "NO.SUCH.QUEUE", null, null));
        assertEquals(2085, e.reasonCode);
        assertTrue(MqAccess.describe(e).contains("queue does not exist"));
        MqAccess.disconnect(qm);
    }
}
