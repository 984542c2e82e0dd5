/*
 * Builds the TLS pieces for MQ client connections: translating configured cipher names to MQ suite
 * names and turning trust and key store settings into an SSLSocketFactory. socketFactory caches
 * one factory per TlsConfig in a shared concurrent map; build loads each store through load, after
 * password has resolved its password from literal text, an environment variable or a
 * PasswordPrompt. Setup errors become TlsSetupException with a readable message, while a cancelled
 * prompt becomes CancellationException. rootMessage, tlsDetail and peerAborted let
 * MqAccess.describe pull readable TLS causes out of exception chains.
 */
package de.obtalio.mq;

import de.obtalio.config.TlsConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS setup for the IBM MQ client connection.
 *
 * <p>Builds an {@link SSLSocketFactory} from the configured trust and key stores
 * (JKS, PKCS#12 or the Windows certificate stores) and maps the configured cipher
 * names to the MQ cipher suite names.</p>
 */
public final class TlsSupport {

    /**
     * Callback for the interactive password prompt ({@code "prompt"} in the store password).
     */
    public interface PasswordPrompt {

        /**
         * @param what "trust store" / "key store"
         * @param path file path
         * @return password, or null to cancel
         */
        char[] ask(String what, String path);
    }

    /**
     * Thrown when the TLS setup fails; the message is already plain English and displayable via {@link MqAccess#describe}.
     */
    public static final class TlsSetupException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * @param message displayable message
         * @param cause   underlying cause, may be null
         */
        public TlsSetupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * One SSLSocketFactory per {@link TlsConfig}, so the stores are loaded (and passwords asked for) only once.
     */
    private static final Map<TlsConfig, SSLSocketFactory> FACTORIES = new ConcurrentHashMap<>();

    /**
     * Utility class - no instances.
     */
    private TlsSupport() {
    }

    /**
     * Maps the cipher names of the configuration to the MQ specific suite names;
     * other names are passed on unchanged.
     *
     * @param cipher cipher name from the configuration
     * @return MQ cipher suite name
     */
    public static String cipherSuite(String cipher) {
        // Trimmed first; the match ignores case, but unmatched names come back trimmed with their
        // case kept. Example: " any_tls12 " gives "*TLS12", while "TLS_AES_128_GCM_SHA256" stays
        // as it is.
        String c = cipher.trim();
        return switch (c.toUpperCase(Locale.ROOT)) {
            case "ANY" -> "*ANY";
            case "ANY_TLS13_OR_HIGHER" -> "*TLS13ORHIGHER";
            case "ANY_TLS12_OR_HIGHER" -> "*TLS12ORHIGHER";
            case "ANY_TLS12" -> "*TLS12";
            case "ANY_TLS13" -> "*TLS13";
            default -> c;
        };
    }

    /**
     * Returns the SSLSocketFactory for this configuration, or null when neither a trust nor a key store is set,
     * in which case the default SSL configuration is used.
     *
     * @param tls      TLS settings
     * @param prompter password prompter (null = "prompt" cannot be answered)
     *
     * @return socket factory, or null
     *
     * @throws TlsSetupException when the setup fails
     */
    public static SSLSocketFactory socketFactory(TlsConfig tls, PasswordPrompt prompter) {
        // No store means no custom factory, and nothing is cached.
        if (!tls.hasTrustStore() && !tls.hasKeyStore()) {
            return null;
        }
        // Lookup keyed by the TlsConfig value, so stores are loaded and prompts shown only on the
        // first connection for that configuration.
        SSLSocketFactory factory = FACTORIES.get(tls);
        if (factory == null) {
            // A failed build throws and caches nothing, so the next connection tries again, prompt
            // included.
            factory = build(tls, prompter);
            // If two threads build at the same time, the first stored factory stays in the map,
            // while each caller returns the one it built.
            FACTORIES.putIfAbsent(tls, factory);
        }
        return factory;
    }

    /**
     * Builds a new SSLSocketFactory with the configured trust and key stores.
     *
     * @param tls TLS configuration including store paths and passwords
     * @param prompter password callback for {@code "prompt"} passwords
     *
     * @return socket factory backed by the configured SSLContext
     *
     * @throws TlsSetupException when the setup fails
     */
    private static SSLSocketFactory build(TlsConfig tls, PasswordPrompt prompter) {
        try {
            TrustManager[] trustManagers = null;
            if (tls.hasTrustStore()) {
                // Trust store password resolved with required=true: a missing password becomes
                // null, which KeyStore.load accepts.
                KeyStore trustStore = load("trust store", tls.trustStore(), tls.trustStoreType(),
                        tls.trustStorePassword(), true, prompter);
                // Uses the JVM default trust manager algorithm over the loaded certificates.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                trustManagers = tmf.getTrustManagers();
            }

            KeyManager[] keyManagers = null;
            if (tls.hasKeyStore()) {
                // the same password opens the store and its keys
                char[] keyPassword = password("key store", tls.keyStore(),
                        tls.keyStorePassword(), false, prompter);
                // Key store password resolved with required=false, so a missing one becomes an
                // empty array; the same array later unlocks the private keys in kmf.init.
                KeyStore keyStore = load("key store", tls.keyStore(), tls.keyStoreType(), keyPassword);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, keyPassword);
                keyManagers = kmf.getKeyManagers();
            }

            // Generic "TLS" context; the protocol version is settled during the handshake.
            SSLContext context = SSLContext.getInstance("TLS");

            // null managers fall back to the JVM defaults
            context.init(keyManagers, trustManagers, null);

            return context.getSocketFactory();
        }
        catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is wrapped here; TlsSetupException and
            // CancellationException from load and password pass through unchanged.
            throw new TlsSetupException("TLS setup failed: " + rootMessage(e), e);
        }
    }

    /**
     * Loads a key or trust store, resolving its configured password first.
     *
     * @param what     "trust store" / "key store"
     * @param path     store path, or "windows"
     * @param type     key store type (empty = determined by file extension)
     * @param password password definition (plain text, "env:VAR", "prompt" or null)
     * @param required whether a missing password yields null instead of an empty one
     * @param prompter password callback for {@code "prompt"} passwords
     *
     * @throws TlsSetupException on a missing environment variable, missing store or unreadable store
     */
    private static KeyStore load(String what, String path, String type, String password, boolean required,
            PasswordPrompt prompter) {
        // The password is resolved first, so an unset variable or a cancelled prompt fails before
        // the file is even checked.
        return load(what, path, type, password(what, path, password, required, prompter));
    }

    /**
     * Loads a key or trust store; "windows" as path selects the Windows certificate store.
     *
     * @param what          "trust store" / "key store"
     * @param path          store path, or "windows"
     * @param type          key store type / empty if determined by file extension
     * @param password      store password
     *
     * @throws TlsSetupException when the store is missing or cannot be read
     */
    private static KeyStore load(String what, String path, String type, char[] password) {
        try {
            // Path "windows" in any case selects the operating system certificate stores,
            // available only on Windows JVMs: Windows-ROOT for trust, Windows-MY for the client
            // key.
            if (TlsConfig.WINDOWS.equalsIgnoreCase(path)) {
                KeyStore store = KeyStore.getInstance(
                        what.startsWith("trust") ? "Windows-ROOT" : "Windows-MY");
                // Null stream and password because these stores are read from the operating
                // system, not from a file.
                store.load(null, null);
                return store;
            }
            Path file = Path.of(path);
            // A missing file or a directory fails early with the absolute path in the message.
            if (!Files.isRegularFile(file)) {
                throw new TlsSetupException("TLS " + what + " not found: " + file.toAbsolutePath(), null);
            }
            // An explicit type wins; otherwise typeFor derives it from the file extension.
            KeyStore store = KeyStore.getInstance(type.isEmpty() ? typeFor(path) : type);
            try (InputStream in = Files.newInputStream(file)) {
                // try-with-resources closes the stream even when load fails.
                store.load(in, password);
            }
            return store;
        }
        catch (IOException e) {
            // An IOException from load is reported as wrong password or wrong format, naming the
            // store type that was tried.
            throw new TlsSetupException("Cannot read TLS " + what + " " + path
                    + " – wrong password, or not a "
                    + (type.isEmpty() ? typeFor(path) : type) + " file", e);
        }
        catch (GeneralSecurityException e) {
            // Other security errors, such as an unknown store type, carry the innermost cause
            // message.
            throw new TlsSetupException("Cannot read TLS " + what + " " + path + ": " + rootMessage(e), e);
        }
    }

    /**
     * Returns the key store type by file extension: PKCS12 for .p12/.pfx, JKS for .jks,
     * otherwise the JVM default type.
     *
     * @param path file name path
     * @return key store type
     */
    static String typeFor(String path) {
        // Lower-cased so extensions match in any case. Example: "client.PFX" gives PKCS12, while
        // "store.p12.bak" falls through to the JVM default type.
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".p12") || p.endsWith(".pfx")) {
            return "PKCS12";
        }
        if (p.endsWith(".jks")) {
            return "JKS";
        }
        return KeyStore.getDefaultType();
    }

    /**
     * Resolves a store password: "env:VAR" reads an environment variable, "prompt" asks
     * the user, anything else is taken literally.
     *
     * @param what     "trust store" / "key store"
     * @param path     store path, or "windows" (needs no password)
     * @param supplied configured password definition
     * @param required if true, null is returned when no password is configured, otherwise an empty password
     * @param prompter password callback for {@code "prompt"} passwords
     *
     * @throws TlsSetupException when the environment variable is not set
     * @throws CancellationException when the prompt is cancelled or unavailable
     *
     * @return the password, or null
     */
    static char[] password(String what, String path, String supplied, boolean required,
            PasswordPrompt prompter) {
        // Checked first, so with path "windows" any configured value, even "prompt", is ignored.
        // required=true yields null, as for trust stores; false yields an empty array, as for key
        // stores.
        if (supplied == null || supplied.isEmpty() || TlsConfig.WINDOWS.equalsIgnoreCase(path)) {
            return required ? null : new char[0];
        }
        // The prefix match ignores case and the name is trimmed: "ENV: MQ_PW" reads variable
        // MQ_PW.
        if (supplied.regionMatches(true, 0, "env:", 0, 4)) {
            String var = supplied.substring(4).trim();
            String value = System.getenv(var);
            // An unset variable fails, but one set to an empty string yields an empty password.
            if (value == null) {
                throw new TlsSetupException("Environment variable " + var
                        + " for the TLS " + what + " password is not set", null);
            }
            return value.toCharArray();
        }
        // Only the exact keyword in any case counts; "prompt " with a trailing space is taken as a
        // literal password.
        if (TlsConfig.PROMPT.equalsIgnoreCase(supplied)) {
            // null = cancelled (CancellationException signals an aborted run and is not
            // mistaken for a TLS setup error)
            char[] entered = prompter == null ? null : prompter.ask(what, path);
            if (entered == null) {
                // Thrown as well when no prompter was passed in.
                throw new CancellationException("TLS password cancelled");
            }
            return entered;
        }
        return supplied.toCharArray();
    }

    /**
     * Returns the message of the innermost cause that has one, or the class name of the given throwable.
     *
     * @param t throwable whose cause chain is inspected
     *
     * @return message, never {@code null}
     */
    static String rootMessage(Throwable t) {
        String message = null;
        // Each non-blank message overwrites the previous one, so the innermost wins. Example: a
        // wrapper "TLS failed" caused by "PKIX path building failed" returns the latter.
        for (Throwable x = t; x != null; x = x.getCause()) {
            if (x.getMessage() != null && !x.getMessage().isBlank()) {
                message = x.getMessage();
            }
            // guard against a throwable that is its own cause
            if (x.getCause() == x) {
                break;
            }
        }
        // Falls back to the simple class name of the outer throwable when no message in the chain
        // is non-blank.
        return message != null ? message : t.getClass().getSimpleName();
    }

    /**
     * Checks whether the TLS detail message says that the peer ended the connection.
     *
     * @param detail TLS detail message, may be null
     *
     * @return true if the peer aborted the handshake
     */
    static boolean peerAborted(String detail) {
        if (detail == null) {
            return false;
        }
        // Lower-cased so the phrases match in any case; each one indicates that the remote side
        // closed the connection.
        String d = detail.toLowerCase(Locale.ROOT);
        return d.contains("peer shut down") || d.contains("remote host terminated")
                || d.contains("connection reset") || d.contains("broken pipe");
    }

    /**
     * Finds the first SSL/certificate related exception in the cause chain and returns its root message.
     *
     * @param t throwable whose cause chain is inspected
     *
     * @return TLS specific message, or null if there is none
     */
    static String tlsDetail(Throwable t) {
        for (Throwable x = t; x != null; x = x.getCause()) {
            String name = x.getClass().getName();
            // Matches by type or by a class in a sun.security package, so JDK certificate and
            // validation exceptions count even when they are neither SSLException nor
            // CertificateException.
            if (x instanceof SSLException || x instanceof CertificateException
                    || name.startsWith("sun.security")) {
                // Returns the innermost message below the first match from the outside, not
                // necessarily the match's own message.
                return rootMessage(x);
            }
            if (x.getCause() == x) {
                break;
            }
        }
        // Null when no TLS-related exception is in the chain; describe then shows no bracketed
        // detail.
        return null;
    }
}
