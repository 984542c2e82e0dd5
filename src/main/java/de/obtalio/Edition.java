/*
 * Holds the compile-time edition switch that Trial reads to choose between trial and full
 * behaviour.
 */
package de.obtalio;

/**
 * Edition flags.
 */
public final class Edition {

    /** true = trial/lite version: 14 free days, then restricted. false = full version. */
    public static final boolean TRIAL = true;

    private Edition() {
    }
}
