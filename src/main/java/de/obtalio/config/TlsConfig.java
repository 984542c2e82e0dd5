/*
 * Holds the TLS parameters for one queue manager connection and merges per-queue-manager settings
 * over a global default, field by field. As built by parse, every field is a string that is empty
 * when unset, and a result without a cipher is rejected.
 */
package de.obtalio.config;

import de.obtalio.util.Json;

import java.util.Map;

/**
 * TLS settings for an MQ connection.
 *
 * <p>May be given per queue manager ("tls") or globally under "defaults".
 */
public record TlsConfig(String cipher, String trustStore, String trustStorePassword,
                        String trustStoreType, String keyStore, String keyStorePassword,
                        String keyStoreType, String peerName) {

    public static final String WINDOWS = "windows";
    public static final String PROMPT = "prompt";

    /**
     * parse stores an unset store path as an empty string, so isEmpty serves as the presence test.
     */
    public boolean hasTrustStore() {
        return !trustStore.isEmpty();
    }

    public boolean hasKeyStore() {
        return !keyStore.isEmpty();
    }

    /**
     * Builds an effective TLS config from a queue manager's "tls" value and the
     * global default. Fields given per queue manager override the defaults. Setting
     * "tls" to {@code false} disables TLS for that queue manager (returns null).
     */
    public static TlsConfig parse(Object raw, TlsConfig defaults, String ctx) {
        if (raw == null) {
            return defaults; // no tls block → use defaults (may be null)
        }
        if (Boolean.FALSE.equals(raw)) {
            return null; // explicitly disabled for this queue manager
        }
        Map<String, Object> o = Json.asMap(raw, ctx);
        // Without a default, every field starts empty, so a block of {"cipher": "X"} yields a
        // config with only the cipher set.
        TlsConfig base = defaults != null ? defaults
                : new TlsConfig("", "", "", "", "", "", "", "");
        // Each field overrides separately. A queue manager that gives only peerName keeps the
        // default cipher and stores.
        TlsConfig r = new TlsConfig(
                Json.str(o, "cipher", base.cipher),
                Json.str(o, "trustStore", base.trustStore),
                Json.str(o, "trustStorePassword", base.trustStorePassword),
                Json.str(o, "trustStoreType", base.trustStoreType),
                Json.str(o, "keyStore", base.keyStore),
                Json.str(o, "keyStorePassword", base.keyStorePassword),
                Json.str(o, "keyStoreType", base.keyStoreType),
                Json.str(o, "peerName", base.peerName));
        // The cipher is checked after merging, so an inherited cipher satisfies the check.
        // defaults.tls itself is parsed with no base and must name its own cipher.
        if (r.cipher.isEmpty()) {
            throw new IllegalArgumentException("'" + ctx + ".cipher' is missing – enter the "
                    + "CipherSpec of the SVRCONN channel (SSLCIPH), e.g. "
                    + "\"ANY_TLS12_OR_HIGHER\" or \"TLS_AES_256_GCM_SHA384\"");
        }
        return r;
    }

    @Override
    public String toString() {
        // Example: cipher ANY_TLS12_OR_HIGHER with a keystore gives "TLS ANY_TLS12_OR_HIGHER +
        // client certificate".
        return "TLS " + cipher + (hasKeyStore() ? " + client certificate" : "");
    }
}
