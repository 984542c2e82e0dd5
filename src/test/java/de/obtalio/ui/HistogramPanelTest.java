package de.obtalio.ui;

import org.junit.jupiter.api.Test;

import java.awt.event.MouseEvent;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HistogramPanelTest {

    private static final Instant FROM = Instant.parse("2026-12-22T10:00:00Z");
    private static final Instant TO = Instant.parse("2026-12-22T11:00:00Z");

    private final HistogramPanel histogram = new HistogramPanel();
    private final List<Instant[]> clicked = new ArrayList<>();

    HistogramPanelTest() {
        histogram.setOnBucketClick((start, end) -> clicked.add(new Instant[] {start, end}));
    }

    /** Clicks the middle of bucket i when the panel is 10 pixels per bucket wide. */
    private void click(int bucket, int buckets) {
        histogram.setSize(buckets * 10, 90);
        histogram.dispatchEvent(new MouseEvent(histogram, MouseEvent.MOUSE_CLICKED, 0, 0,
                bucket * 10 + 5, 40, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void bucketsCoverTheRangeAndAreHalfOpen() {
        // One hour plus its last second gives one-minute buckets, 61 of them.
        histogram.setData(List.of(Instant.parse("2026-12-22T10:30:59.900Z"), Instant.parse("2026-12-22T10:32:00Z"),
                TO, Instant.parse("2026-12-22T11:05:00Z")), FROM, TO, ZoneOffset.UTC);
        click(30, 61);
        click(31, 61);
        click(32, 61);
        click(60, 61);
        assertEquals(3, clicked.size(), "the empty bucket 10:31 does not call back");
        assertArrayEquals(new Instant[] {Instant.parse("2026-12-22T10:30:00Z"), Instant.parse("2026-12-22T10:31:00Z")},
                clicked.get(0));
        assertEquals(Instant.parse("2026-12-22T10:32:00Z"), clicked.get(1)[0], "a time on an edge opens the next bucket");
        assertArrayEquals(new Instant[] {TO, Instant.parse("2026-12-22T11:01:00Z")}, clicked.get(2),
                "the end of the range is counted, later times are not");
    }

    @Test
    void withoutBoundsTheDataSetsTheRangeAndNoDataMeansNoBuckets() {
        histogram.setData(List.of(Instant.parse("2026-12-22T10:00:07Z"), Instant.parse("2026-12-22T10:01:03Z")),
                null, null, ZoneOffset.UTC);
        // 57 seconds at one-second buckets: the first bucket starts at the first message.
        click(0, 57);
        click(56, 57);
        assertEquals(Instant.parse("2026-12-22T10:00:07Z"), clicked.get(0)[0]);
        assertEquals(Instant.parse("2026-12-22T10:01:04Z"), clicked.get(1)[1]);

        clicked.clear();
        histogram.setData(List.of(), null, null, ZoneOffset.UTC);
        click(0, 1);
        histogram.setData(List.of(), FROM, null, ZoneOffset.UTC);
        click(0, 1);
        assertTrue(clicked.isEmpty());
    }
}
