/*
 * Reads the JSON configuration into a read-only snapshot: environments with their queue managers,
 * display limits, queue-name globs and record layouts. load parses the file through Json and
 * resolves each queue manager against an optional defaults block. It also validates auth, port and
 * TLS, and throws on the first invalid entry. Globs are compiled once into anchored,
 * case-insensitive patterns. matchesQueue and isSystemQueue test names against them, and a single
 * matching pattern is enough.
 */
package de.obtalio.config;

import de.obtalio.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Configuration structure mirroring {@code mq-browser.json}.
 *
 * <p>Security: Queues whose name matches {@code queuePattern} may be READ.
 */
public final class AppConfig {

    /**
     * One queue manager with defaults already applied. auth is normalised to "none" or "prompt",
     * and tls is null when TLS is off for this queue manager.
     */
    public record QmgrDef(String env, String name, String role, String host, int port,
                          String channel, String user, List<String> queues, String auth,
                          TlsConfig tls) {
        /** true if the password is prompted at runtime. */
        public boolean promptAuth() {
            return "prompt".equals(auth);
        }

        /** Unique key of a queue manager including port (name may repeat across hosts). */
        public String key() {
            // Example: host mq1, port 1414 and name QM1 give "mq1:1414/QM1".
            return host + ":" + port + "/" + name;
        }

        public String label() {
            // Example: name QM1, role primary and port 1414 with TLS give "QM1  ·  primary  ·
            // Port 1414  ·  TLS". A blank role drops its segment; role is never null because load
            // defaults it to an empty string.
            return name + (role.isBlank() ? "" : "  ·  " + role)
                    + "  ·  Port " + port + (tls != null ? "  ·  TLS" : "");
        }

        @Override
        public String toString() {
            return env + "  ·  " + label();
        }
    }

    public record EnvDef(String name, List<QmgrDef> qmgrs) {
        @Override
        public String toString() {
            return name;
        }
    }

    public final Path source;
    public final List<EnvDef> environments;
    /** Patterns for queues that may be READ (browse-pattern). */
    public final List<Pattern> queuePatterns;
    /**
     * Comma-joined source globs of queuePatterns, in configuration order.
     */
    public final String queuePatternText;
    public final ZoneId zone;
    public final int maxHits;
    public final int shortenThreshold;
    public final String defaultUser;
    /**
     * load clamps this to at least 0, and the same applies to confirmDepthOver.
     */
    public final int earlyStopAfter;
    public final int confirmDepthOver;
    /** Patterns for queues that are SYSTEM queues. */
    public final List<Pattern> systemPatterns;
    public final String systemPatternText;
    /** Whether to show SYSTEM.* queues by default in the queue list. */
    public final boolean showSystemQueues;
    /** Record layouts (fixed length / delimited) for row-based rendering. */
    public final List<RecordLayout> recordLayouts;

    /**
     * The system globs are compiled here, while the queue patterns arrive already compiled from
     * load.
     */
    private AppConfig(Path source, List<EnvDef> environments, List<Pattern> queuePatterns,
                      String queuePatternText, ZoneId zone, int maxHits,
                      int shortenThreshold, String defaultUser, int earlyStopAfter,
                      int confirmDepthOver, List<String> systemPatternGlobs,
                      boolean showSystemQueues, List<RecordLayout> recordLayouts) {
        this.source = source;
        this.environments = environments;
        this.queuePatterns = queuePatterns;
        this.queuePatternText = queuePatternText;
        this.zone = zone;
        this.maxHits = maxHits;
        this.shortenThreshold = shortenThreshold;
        this.defaultUser = defaultUser;
        this.earlyStopAfter = earlyStopAfter;
        this.confirmDepthOver = confirmDepthOver;
        this.systemPatterns = systemPatternGlobs.stream().map(AppConfig::glob).toList();
        this.systemPatternText = String.join(", ", systemPatternGlobs);
        this.showSystemQueues = showSystemQueues;
        this.recordLayouts = recordLayouts;
    }

    /**
     * Throws IOException when the file cannot be read, and IllegalArgumentException for validation
     * errors. An unknown timeZone makes ZoneId.of throw as well. The startup code shows whichever
     * message results.
     */
    public static AppConfig load(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        Map<String, Object> root = Json.asMap(Json.parse(text), "root");

        Map<String, Object> defaults = root.containsKey("defaults")
                ? Json.asMap(root.get("defaults"), "defaults") : Map.of();
        String defHost = Json.str(defaults, "host", "");
        String defChannel = Json.str(defaults, "channel", "SYSTEM.DEF.SVRCONN");
        String defUser = Json.str(defaults, "user", "");
        // The default auth falls back from defaults.auth to a top-level auth and then to "none".
        // checkAuth then normalises it to lower case.
        String defAuth = checkAuth(Json.str(defaults, "auth",
                Json.str(root, "auth", "none")), "defaults.auth");
        // This is null when defaults has no tls entry or sets it to false. Queue managers without
        // their own tls block then connect without TLS.
        TlsConfig defTls = TlsConfig.parse(defaults.get("tls"), null, "defaults.tls");

        Map<String, Object> ui = root.containsKey("ui")
                ? Json.asMap(root.get("ui"), "ui") : Map.of();
        String tz = Json.str(ui, "timeZone", "");
        // An empty or missing timeZone means the JVM default zone.
        ZoneId zone = tz.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(tz);
        int maxHits = Json.integer(ui, "maxHits", 20000);
        int shortenThreshold = Json.integer(ui, "shortenBinaryOver", 400);
        int earlyStopAfter = Json.integer(ui, "earlyStopAfter", 500);
        int confirmDepthOver = Json.integer(ui, "confirmDepthOver", 50000);
        List<String> queuePatternGlobs = patternList(root.get("queuePattern"), "*");
        List<String> systemGlobs = patternList(root.get("systemQueuePattern"), "SYSTEM.*");
        // Only the JSON boolean true enables this. Any other value, including a missing key,
        // leaves system queues hidden.
        boolean showSystemQueues = Boolean.TRUE.equals(ui.get("showSystemQueues"));
        List<RecordLayout> recordLayouts = RecordLayout.parseAll(Json.list(root, "recordLayouts"));

        List<EnvDef> environments = new ArrayList<>();
        for (Object envObj : Json.list(root, "environments")) {
            Map<String, Object> env = Json.asMap(envObj, "environments[]");
            String envName = Json.str(env, "name", "?");
            List<QmgrDef> qmgrs = new ArrayList<>();
            for (Object qmgrObj : Json.list(env, "queueManagers")) {
                Map<String, Object> q = Json.asMap(qmgrObj, "queueManagers[]");
                String qName = Json.str(q, "name", "");
                if (qName.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Queue manager without 'name' in environment " + envName);
                }
                // Port is mandatory per queue manager.
                int port = Json.integer(q, "port", -1);
                // A missing port yields the -1 fallback, so a missing, zero or negative port is
                // rejected in the same way.
                if (port <= 0) {
                    throw new IllegalArgumentException(
                            "Queue manager " + qName + " has no valid 'port'");
                }
                List<String> queues = new ArrayList<>();
                for (Object qObj : Json.list(q, "queues")) {
                    // Queue entries are stored trimmed and in order. They are plain names here and
                    // are not compiled as globs.
                    queues.add(String.valueOf(qObj).trim());
                }
                // Host and channel inherit from defaults, while role and user fall back to empty
                // strings. TlsConfig.parse lets each queue manager override the default TLS fields
                // or disable TLS with false.
                qmgrs.add(new QmgrDef(
                        envName,
                        qName,
                        Json.str(q, "role", ""),
                        Json.str(q, "host", defHost),
                        port,
                        Json.str(q, "channel", defChannel),
                        Json.str(q, "user", ""),
                        List.copyOf(queues),
                        checkAuth(Json.str(q, "auth", defAuth), qName + ".auth"),
                        TlsConfig.parse(q.get("tls"), defTls, qName + ".tls")));
            }
            environments.add(new EnvDef(envName, List.copyOf(qmgrs)));
        }

        // Compile queue patterns (glob → regex). All positive patterns are OR-ed.
        List<Pattern> allowedPatterns = queuePatternGlobs.stream()
                .map(AppConfig::glob).toList();
        // The two thresholds are clamped, so negative settings behave like 0.
        return new AppConfig(file, List.copyOf(environments), allowedPatterns,
                String.join(", ", queuePatternGlobs), zone, maxHits,
                shortenThreshold, defUser, Math.max(0, earlyStopAfter),
                Math.max(0, confirmDepthOver), systemGlobs, showSystemQueues, recordLayouts);
    }

    /**
     * Reads a queue-name list from a JSON field. Accepts an array of patterns
     * (["A.IN","B.*"]) or a single comma-separated string ("A.IN, B.*"). An
     * empty or missing field falls back to {@code defaultGlob}.
     */
    private static List<String> patternList(Object value, String defaultGlob) {
        // Example: "A.IN, ,B.*" gives [A.IN, B.*], and a list holding only blanks gives the
        // default glob because blank entries are dropped.
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(o -> {
                if (!String.valueOf(o).isBlank()) {
                    out.add(String.valueOf(o).trim());
                }
            });
        } else if (value != null) {
            for (String part : String.valueOf(value).split(",")) {
                if (!part.isBlank()) {
                    out.add(part.trim());
                }
            }
        }
        if (out.isEmpty()) {
            out.add(defaultGlob);
        }
        return List.copyOf(out);
    }

    /**
     * Trims the value and compares it case-insensitively, then stores the lower-case form, so "
     * Prompt" becomes "prompt". The error message quotes the input as given.
     */
    private static String checkAuth(String auth, String context) {
        String a = auth.trim().toLowerCase();
        if (!a.equals("none") && !a.equals("prompt")) {
            throw new IllegalArgumentException(
                    "'" + context + "' must be \"none\" or \"prompt\", not \"" + auth + "\"");
        }
        return a;
    }

    /** true if the queue is a SYSTEM queue (matches systemQueuePattern). */
    public boolean isSystemQueue(String queue) {
        for (Pattern p : systemPatterns) {
            if (p.matcher(queue.trim()).matches()) {
                return true;
            }
        }
        return false;
    }

    /** true if the queue name is allowed for browsing. */
    public boolean matchesQueue(String queueName) {
        for (Pattern p : queuePatterns) {
            if (p.matcher(queueName).matches()) {
                return true;
            }
        }
        return false;
    }

    /** Glob (* ?) to an anchored, case-insensitive regex. */
    public static Pattern glob(String glob) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                // Flushing the pending literal before each wildcard keeps the wildcard outside the
                // quoted section.
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        // Emits the literal that follows the last wildcard. An empty glob yields an empty regex
        // that matches only an empty name.
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
