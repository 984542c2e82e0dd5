/*
 * Decides between trial and restricted lite behaviour. daysLeft computes the remaining days once
 * per process from two timestamps kept in the user preferences and caches the result. isLite and
 * maxHits derive the restriction from that value, and statusText turns it into display text.
 * daysLeft and isLite both short-circuit on Edition.TRIAL, so a full build never reads or writes
 * the preferences.
 */
package de.obtalio;

import java.awt.Desktop;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.prefs.Preferences;

/**
 * Trial countdown of the trial version.
 *
 * <p>The time of first and last use is stored via java.util.prefs.
 */
public final class Trial {

    public static final int TRIAL_DAYS = 14;

    /** Restriction for the Lite version: maximum of messages per action/load. */
    public static final int LITE_MAX_HITS = 10;

    /** Where the full version can be bought. */
    public static final String SHOP_URL = "https://shop.vendor.example/#products";

    /**
     * Preference keys for the first-use and last-use times, stored as epoch milliseconds.
     */
    private static final String KEY_FIRST = "t0";
    private static final String KEY_LAST = "t1";

    /**
     * Null until the first daysLeft call in a trial build. After that the value stays fixed for
     * the life of the process, so the countdown never changes while the application runs.
     */
    private static Integer cachedDaysLeft;

    private Trial() {
    }

    public static boolean isTrialBuild() {
        return Edition.TRIAL;
    }

    /** Remaining trial days (>= 0). Always 0 in the full edition. */
    public static synchronized int daysLeft() {
        if (!Edition.TRIAL) {
            return 0;
        }
        if (cachedDaysLeft == null) {
            cachedDaysLeft = computeDaysLeft();
        }
        return cachedDaysLeft;
    }

    /** true = Lite mode: trial period over, restricted functionality. */
    public static boolean isLite() {
        return Edition.TRIAL && daysLeft() <= 0;
    }

    /** Effective cap on browse/load: in lite mode at most LITE_MAX_HITS messages. */
    public static int maxHits(int configured) {
        // Example: a configured 20000 in lite mode gives 10, while a configured 5 stays 5 because
        // the smaller value wins.
        return isLite() ? Math.min(configured, LITE_MAX_HITS) : configured;
    }

    /** Readable status, e.g. "Trial – 12 days left". */
    public static String statusText() {
        int days = daysLeft();
        if (days > 0) {
            return "Trial – " + days + (days == 1 ? " day" : " days") + " left";
        }
        return "Lite – trial period ended: max. " + LITE_MAX_HITS
                + " messages per browse, no export";
    }

    /** Opens the shop in the system standard browser. */
    public static void openShop() {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(SHOP_URL));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the first-use time once and raises the last-use time whenever the clock moves
     * forward, then counts whole elapsed days since first use. Example: a first use 3 days and 5
     * hours ago gives used = 3, so 11 days remain. After 14 or more days the result is clamped to
     * 0.
     */
    private static int computeDaysLeft() {
        long now = Instant.now().toEpochMilli();
        try {
            Preferences prefs = Preferences.userRoot().node("example/vendor/obtalio");
            long t0 = prefs.getLong(KEY_FIRST, 0L);
            long t1 = prefs.getLong(KEY_LAST, 0L);
            // On the first run under this user account, the current time becomes the start of the
            // trial.
            if (t0 == 0L) {
                t0 = now;
                prefs.putLong(KEY_FIRST, t0);
            }
            // Manipulation detection: "now" more than a day behind the last
            // remembered use → clock set back → trial over.
            if (t1 > 0L && now < t1 - Duration.ofDays(1).toMillis()) {
                return 0;
            }
            // Only forward movement updates the last-use mark. A clock that is behind by less than
            // one day is therefore tolerated and does not lower the stored value.
            if (now > t1) {
                prefs.putLong(KEY_LAST, now);
            }
            prefs.flush();
            // The outer Math.max keeps used from going negative when the stored start lies in the
            // future; without it the result could exceed TRIAL_DAYS.
            long used = Duration.ofMillis(Math.max(0L, now - t0)).toDays();
            return (int) Math.max(0L, (long) TRIAL_DAYS - used);
        } catch (Exception ex) {
            // No preferences access: do not lock.
            return TRIAL_DAYS;
        }
    }
}
