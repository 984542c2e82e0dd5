package de.obtalio.ui;

import de.obtalio.Samples;
import de.obtalio.config.AppConfig;
import de.obtalio.model.BrowsedMessage;
import de.obtalio.model.QueueRef;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/** The results table, histogram and search of the main window, run under Xvfb. */
class MainPanelTest {

    private static final Instant T1 = Instant.parse("2026-12-22T06:15:00Z");
    private static final Instant T2 = Instant.parse("2026-12-22T13:30:00Z");
    private static final Instant T3 = Instant.parse("2026-12-22T21:30:00Z");

    private MainPanel panel;
    private JTable table;
    private HistogramPanel histogram;
    private JTextArea detail;

    private static <T> T onEdt(Callable<T> job) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(job.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    private static <T extends Component> T find(Container c, Class<T> type, int index) {
        List<T> all = new java.util.ArrayList<>();
        collect(c, type, all);
        return all.get(index);
    }

    private static <T extends Component> void collect(Container c, Class<T> type, List<T> into) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) into.add(type.cast(child));
            if (child instanceof Container sub) collect(sub, type, into);
        }
    }

    @BeforeEach
    void injectThreeMessages() throws Exception {
        AppConfig cfg = AppConfig.load(Path.of("config", "mq-browser.json"));
        List<BrowsedMessage> messages = List.of(
                Samples.text("APP.ORDERS.XML", "<order><customer>Alpha Beta GmbH</customer></order>", T1),
                Samples.text("APP.TEXT", "alpha only, and a much longer text for the size column", T2),
                Samples.text("APP.BATCH.PIPE", "1|Beta|K", T3));
        onEdt(() -> {
            panel = new MainPanel(cfg);
            panel.setSize(1500, 950);
            panel.doLayout();
            panel.injectForPreview(messages, List.of(new QueueRef(Samples.QMGR, "APP.TEXT", 1)));
            table = find(panel, JTable.class, 0);
            histogram = find(panel, HistogramPanel.class, 0);
            detail = find(panel, JTextArea.class, 0);
            return null;
        });
    }

    private String queueAt(int row) {
        return table.getValueAt(row, 3).toString();
    }

    @Test
    void browsedMessagesFillTheSortableTableAndTheHistogram() throws Exception {
        onEdt(() -> {
            assertEquals(3, table.getRowCount());
            assertEquals(List.of("APP.BATCH.PIPE", "APP.TEXT", "APP.ORDERS.XML"),
                    List.of(queueAt(0), queueAt(1), queueAt(2)), "newest first");
            assertEquals("Delimited", table.getValueAt(0, 4));
            assertTrue(detail.getText().contains("APP.BATCH.PIPE"), "the first row is shown");

            table.getRowSorter().setSortKeys(List.of(new javax.swing.RowSorter.SortKey(6, javax.swing.SortOrder.ASCENDING)));
            assertEquals(List.of(8, 51, 54), List.of(table.getValueAt(0, 6), table.getValueAt(1, 6), table.getValueAt(2, 6)),
                    "sizes sort as numbers");

            // A click on the histogram's first bar selects the oldest message.
            histogram.setSize(1000, 90);
            histogram.dispatchEvent(new MouseEvent(histogram, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 40, 1, false,
                    MouseEvent.BUTTON1));
            assertEquals("APP.ORDERS.XML", queueAt(table.getSelectedRow()));
            return null;
        });
    }

    /** Searches and waits until the background search leaves only the expected queue's message. */
    private void search(String text, String onlyQueue) throws Exception {
        onEdt(() -> {
            panel.searchForPreview(text);
            return null;
        });
        Callable<Boolean> done = () -> table.getRowCount() == 1 && queueAt(0).equals(onlyQueue);
        for (int i = 0; i < 200 && !onEdt(done); i++) Thread.sleep(50);
        assertTrue(onEdt(done), text);
    }

    @Test
    void searchFiltersTheTableAndMarksTheHits() throws Exception {
        search("alpha beta", "APP.ORDERS.XML");
        onEdt(() -> {
            String shown = detail.getText();
            List<String> marked = java.util.Arrays.stream(detail.getHighlighter().getHighlights())
                    .map(h -> shown.substring(h.getStartOffset(), h.getEndOffset())).distinct().toList();
            assertEquals(List.of("Alpha", "Beta"), marked);
            return null;
        });
        search("beta -gmbh", "APP.BATCH.PIPE");
        search("\"only, and\" ALPHA", "APP.TEXT");
    }
}
