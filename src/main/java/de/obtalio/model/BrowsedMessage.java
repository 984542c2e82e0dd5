/*
 * Holds one message read from a queue: its queue manager, queue name, position, descriptor and raw
 * payload, plus two values computed on demand. parsed() decodes the payload once, using the
 * descriptor's format, CCSID and encoding, and keeps the result; typeLabel builds on it.
 * searchText keeps a lowercased string in a soft reference, so the garbage collector may drop it,
 * and the next call then recomputes it.
 */
package de.obtalio.model;

import de.obtalio.config.AppConfig;
import de.obtalio.parse.MessageParser;
import de.obtalio.parse.RecordFormatter;

import java.lang.ref.SoftReference;
import java.time.Instant;
import java.util.Locale;
import java.util.function.Function;

public final class BrowsedMessage {

    private final AppConfig.QmgrDef qmgr;
    private final String queue;
    private final int position;
    private final Mqmd mqmd;
    private final byte[] data;
    /**
     * Null until the first parsed() call; read and written only under the instance lock.
     */
    private ParsedMessage parsed;
    /**
     * Null before the first searchText call; memory pressure may clear the referent, which also
     * forces a recompute.
     */
    private SoftReference<String> searchCache;

    public BrowsedMessage(AppConfig.QmgrDef qmgr, String queue, int position, Mqmd mqmd, byte[] data) {
        this.qmgr = qmgr;
        this.queue = queue;
        this.position = position;
        this.mqmd = mqmd;
        this.data = data;
    }

    public AppConfig.QmgrDef qmgr() {
        return qmgr;
    }

    public String queue() {
        return queue;
    }

    public int position() {
        return position;
    }

    public Mqmd mqmd() {
        return mqmd;
    }

    public byte[] data() {
        return data;
    }

    /** Timestamp of the put operation, {@link java.time.Instant#EPOCH} if unknown. */
    public Instant time() {
        return mqmd.putInstant != null ? mqmd.putInstant : Instant.EPOCH;
    }

    /** Short type label of the message. */
    public String typeLabel() {
        // Triggers parsing of the payload on the first call.
        return RecordFormatter.typeLabel(queue, parsed());
    }

    /** Lazily parsing payload, result is cached. */
    public synchronized ParsedMessage parsed() {
        if (parsed == null) {
            parsed = MessageParser.parse(data, mqmd.format, mqmd.ccsid, mqmd.encoding);
        }
        return parsed;
    }

    /** Content lowercased and cached in a SoftReference. */
    public String searchText(Function<BrowsedMessage, String> extractor) {
        synchronized (this) {
            String cached = (searchCache == null) ? null : searchCache.get();
            if (cached != null) {
                return cached;
            }
        }
        // The extractor runs outside the lock, so two threads may both compute and the last write
        // wins. The cache does not record which extractor produced it, so a later call with a
        // different extractor gets the earlier string while it is still cached.
        String computed = extractor.apply(this).toLowerCase(Locale.ROOT);
        synchronized (this) {
            searchCache = new SoftReference<>(computed);
        }
        return computed;
    }
}
