/*
 * Bar chart of message put times above the result table. The range is the browse range when
 * given, else the span of the data; it is cut into equal buckets of a readable size (seconds to
 * days). A click on a bar hands the bucket's half-open window [start, end) to the listener.
 */
package de.obtalio.ui;

import javax.swing.JComponent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.BiConsumer;

public final class HistogramPanel extends JComponent {

    /** Candidate bucket sizes in seconds, the first that gives at most MAX_BUCKETS wins. */
    private static final long[] STEPS = {1, 5, 10, 30, 60, 300, 600, 1800, 3600, 3 * 3600, 6 * 3600, 86400, 7 * 86400};
    private static final int MAX_BUCKETS = 120;
    private static final Color BAR = new Color(0x4A7BD0);

    private int[] counts = new int[0];
    private Instant start = Instant.EPOCH;
    private long step = 1;
    private ZoneId zone = ZoneId.systemDefault();
    private BiConsumer<Instant, Instant> onBucketClick = (a, b) -> { };

    public HistogramPanel() {
        setPreferredSize(new Dimension(400, 90));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int i = bucketAt(e.getX());
                if (i >= 0 && counts[i] > 0) onBucketClick.accept(bucketStart(i), bucketStart(i + 1));
            }
        });
    }

    public void setOnBucketClick(BiConsumer<Instant, Instant> listener) {
        onBucketClick = listener;
    }

    /** Counts the times into buckets over [from, to]; a null bound is taken from the data. */
    public void setData(List<Instant> times, Instant from, Instant to, ZoneId zone) {
        this.zone = zone;
        Instant lo = from;
        Instant hi = to;
        for (Instant t : times) {
            if (from == null && (lo == null || t.isBefore(lo))) lo = t;
            if (to == null && (hi == null || t.isAfter(hi))) hi = t;
        }
        if (lo == null || hi == null || hi.isBefore(lo)) {
            counts = new int[0];
            repaint();
            return;
        }
        long span = Duration.between(lo, hi).getSeconds() + 1;
        step = STEPS[STEPS.length - 1];
        for (long s : STEPS) {
            if (span <= s * MAX_BUCKETS) {
                step = s;
                break;
            }
        }
        start = Instant.ofEpochSecond(Math.floorDiv(lo.getEpochSecond(), step) * step);
        int n = (int) (Math.floorDiv(hi.getEpochSecond() - start.getEpochSecond(), step) + 1);
        counts = new int[n];
        for (Instant t : times) {
            long i = Math.floorDiv(t.getEpochSecond() - start.getEpochSecond(), step);
            if (i >= 0 && i < n) counts[(int) i]++;
        }
        repaint();
    }

    private Instant bucketStart(int i) {
        return start.plusSeconds(i * step);
    }

    private int bucketAt(int x) {
        if (counts.length == 0 || getWidth() == 0) return -1;
        int i = (int) ((long) x * counts.length / getWidth());
        return i >= 0 && i < counts.length ? i : -1;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setColor(Color.GRAY);
        if (counts.length == 0) {
            g2.drawString("no data", 8, getHeight() / 2);
            return;
        }
        int max = 1;
        for (int c : counts) max = Math.max(max, c);
        int h = getHeight() - 16;
        DateTimeFormatter f = DateTimeFormatter.ofPattern(step >= 86400 ? "yyyy-MM-dd" : "MM-dd HH:mm:ss").withZone(zone);
        g2.drawString(f.format(start), 4, getHeight() - 3);
        String end = f.format(bucketStart(counts.length));
        g2.drawString(end, getWidth() - g2.getFontMetrics().stringWidth(end) - 4, getHeight() - 3);
        g2.drawString(String.valueOf(max), 4, 12);
        g2.setColor(BAR);
        for (int i = 0; i < counts.length; i++) {
            int x0 = (int) ((long) i * getWidth() / counts.length);
            int x1 = (int) ((long) (i + 1) * getWidth() / counts.length);
            int bh = counts[i] * h / max;
            g2.fillRect(x0, 2 + h - bh, Math.max(1, x1 - x0 - 1), bh);
        }
    }
}
