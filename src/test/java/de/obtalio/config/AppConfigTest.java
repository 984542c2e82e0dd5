package de.obtalio.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class AppConfigTest {

    @TempDir
    Path dir;

    private Exception loadFails(String json) throws Exception {
        Path f = Files.writeString(dir.resolve("bad.json"), json);
        return assertThrows(IllegalArgumentException.class, () -> AppConfig.load(f));
    }

    @Test
    void loadsTheShippedConfiguration() throws Exception {
        AppConfig cfg = AppConfig.load(Path.of("config", "mq-browser.json"));
        assertEquals(2, cfg.environments.size());
        AppConfig.QmgrDef prod = cfg.environments.get(1).qmgrs().get(0);
        assertEquals("QM.PROD1", prod.name());
        assertEquals("localhost", prod.host());
        assertEquals(1415, prod.port());
        assertEquals("DEV.APP.SVRCONN", prod.channel());
        assertEquals(50, cfg.confirmDepthOver);
        RecordLayout layout = cfg.recordLayouts.get(0);
        assertEquals(RecordLayout.FieldType.ZONED, layout.fields().get(2).type());
        assertEquals(30, layout.recordLength());
    }

    @Test
    void malformedJsonNamesThePlace() throws Exception {
        assertEquals("JSON error at line 3, column 5: expected '}'",
                loadFails("{\n  \"ui\": {}\n    \"environments\": []\n}").getMessage());
        assertTrue(loadFails("{\"ui\": {\"maxHits\": \"many\"}}").getMessage().contains("maxHits"));
        assertTrue(loadFails("[1, 2]").getMessage().contains("root"));
        assertTrue(loadFails("{\"a\": \"open").getMessage().startsWith("JSON error at line 1"));
    }
}
