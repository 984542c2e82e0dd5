/*
 * Connects to IBM MQ queue managers, lists their local queues over PCF, browses queues without
 * removing messages and turns failures into readable text. connect tries an anonymous connection
 * first unless the definition or the shared needsAuth set says credentials are needed, then asks
 * the CredentialProvider; open builds the client property table and leaves cipher names and socket
 * factories to TlsSupport. discoverQueues opens its own connection and closes it on every exit.
 * depth and browse work on a connection the caller owns and close only the queue handles they
 * open. browse hands each message inside the put-time window to a HitConsumer, may consult a
 * DepthGuard first, and reports counts through Progress; describe maps MQRC codes found in a cause
 * chain to explanations.
 */
package de.obtalio.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDataException;
import com.ibm.mq.headers.pcf.PCFMessage;
import com.ibm.mq.headers.pcf.PCFMessageAgent;

import de.obtalio.config.AppConfig;
import de.obtalio.model.BrowsedMessage;
import de.obtalio.model.Mqmd;
import de.obtalio.model.QueueRef;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.SSLSocketFactory;

/**
 * Thin wrapper over the IBM MQ Java client: connects to a queue manager
 * (including MQCSP authentication) and browses queues non-destructively with an
 * optional put-time window. While a time window is set, only the start of each
 * message is read first and the full message is read for hits only.
 *
 * <p>Also hosts the MQRC → plain-English translation and the queue discovery
 * (PCF).
 *
 * <p>Authentication credentials are retrieved from a {@link CredentialProvider}
 * supplied by the caller. The provider is consulted only when needed, as
 * described in {@link #connect(AppConfig.QmgrDef)}.</p>
 */
public final class MqAccess {

    /**
     * Credentials resolved by a {@link CredentialProvider}: the MQCSP user name and the associated password.
     *
     * @param user     the MQCSP user name
     * @param password the password
     */
    public record Credentials(String user, char[] password) {
    }

    /**
     * Supplies MQ user credentials on demand.
     */
    public interface CredentialProvider {

        /**
         * Returns the credentials to use for the given queue manager definition.
         *
         * @param qmgr the queue manager definition
         * @return resolved credentials, or {@code null} to connect without credentials
         */
        Credentials credentials(AppConfig.QmgrDef qmgr);

        /**
         * Notifies the provider that the given user name was rejected (MQRC 2035), so
         * a previously stored secret for this user can be evicted.
         *
         * @param user the rejected user name
         */
        void invalidate(String user);

        /**
         * Asks for the password of a TLS key/trust store ({@code "prompt"} in the configuration).
         * The default supplies none.
         *
         * @param qmgr the queue manager the store belongs to
         * @param kind {@code "key store"} or {@code "trust store"}
         * @param path the store file path
         *
         * @return the entered password, or {@code null}
         */
        default char[] storePassword(AppConfig.QmgrDef qmgr, String kind, String path) {
            // Returning null means a store configured with a prompted password cannot be opened:
            // TlsSupport.password then throws a CancellationException.
            return null;
        }
    }

    /**
     * Receives each browsed message whose put time lies within the window.
     *
     * <p>Returns {@code false} to stop browsing early.</p>
     */
    public interface HitConsumer {

        /**
         * In browse a false return ends the loop right after this hit: progress is reported at
         * once and again after the loop, and the result keeps earlyStopped false.
         */
        boolean accept(BrowsedMessage msg);
    }

    /**
     * Progress callback during browsing.
     */
    public interface Progress {
        /**
         * Called periodically during a browse operation to report progress.
         *
         * @param scanned messages read so far
         * @param depth   queue depth at scan start
         * @param hits    messages within the window
         */
        void update(int scanned, int depth, int hits);
    }

    /**
     * Sent as the application name property on every connection opened by open, so the connection
     * can be told apart on the queue manager side.
     */
    private static final String APP_NAME = "MQ Browser";

    /**
     * Used by connect for user credentials and invalidation, and by open for store passwords
     * through the prompt lambda; final, so it is never replaced after construction.
     */
    private final CredentialProvider credentials;

    /**
     * Creates an instance with the given credential source.
     *
     * @param credentials on-demand MQ user credential resolver
     */
    public MqAccess(CredentialProvider credentials) {
        this.credentials = credentials;
    }

    /**
     * Queue managers ({@link AppConfig.QmgrDef#key()}) that rejected the connection without
     * credentials (MQRC 2035). Every further connection to them goes straight through the
     * {@link #credentials} provider. Thread-safe, as connections may be made from several threads.
     */
    private final Set<String> needsAuth = ConcurrentHashMap.newKeySet();

    /** Up to this many allowed queue names are queried one by one instead of in bulk. */
    private static final int TARGETED_MAX = 60;

    /** Bytes read per message in header mode. */
    private static final int HEADER_PEEK_BYTES = 64;

    /**
     * Connects to the queue manager, including MQCSP authentication.
     *
     * <p>Unless the definition asks for authentication or the queue manager is already known
     * to require it, a connection without credentials is tried first. If that is rejected
     * with MQRC 2035 (not authorized), the queue manager is remembered and credentials are
     * requested from the provider. If the credentials are rejected with 2035 as well,
     * the provider is told to invalidate them.</p>
     *
     * @param def queue manager definition
     *
     * @return connected queue manager
     *
     * @throws MQException if the connection fails
     */
    public MQQueueManager connect(AppConfig.QmgrDef def) throws MQException {
        // The anonymous attempt happens only when the definition does not ask for credentials and
        // no earlier 2035 marked this key. Example: the first call for key K tries open(def,
        // null); on 2035 K is added, so every later call for K goes straight to the provider.
        if (!def.promptAuth() && !needsAuth.contains(def.key())) {
            // unauthenticated connection
            try {
                return open(def, null);
            }
            catch (MQException ex) {
                // Any other reason code, such as 2059 or 2538, propagates unchanged and leaves
                // needsAuth untouched.
                if (ex.reasonCode != MQConstants.MQRC_NOT_AUTHORIZED) {
                    // not a credential problem
                    throw ex;
                }
                // MQCSP authentication is required for this queue manager
                needsAuth.add(def.key());
            }
        }

        // Reached after a 2035, for promptAuth definitions, or for keys already in needsAuth. The
        // provider may return null, which makes the following open anonymous again.
        Credentials cred = credentials.credentials(def);

        // connection attempt, failure now propagates up
        try {
            return open(def, cred);
        }
        catch (MQException ex) {
            // Invalidation needs an actual credential; a null credential rejected again with 2035
            // just rethrows, and other reason codes keep the stored secret.
            if (ex.reasonCode == MQConstants.MQRC_NOT_AUTHORIZED && cred != null) {
                credentials.invalidate(cred.user());
            }
            throw ex;
        }
    }

    /**
     * Opens a new queue manager connection with the given credentials (or without, if null).
     *
     * <p>Sets up TLS parameters and user credentials when supplied.</p>
     *
     * @param def  queue manager definition (host, port, channel, TLS settings)
     * @param cred MQCSP credentials, or null for unauthenticated connection
     *
     * @return connected queue manager
     *
     * @throws MQException if the connection fails for any reason
     */
    private MQQueueManager open(AppConfig.QmgrDef def, Credentials cred) throws MQException {
        // Fed to the MQQueueManager constructor, whose property table is a Hashtable; since
        // Hashtable rejects null values, host, port and channel must be set in the definition.
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(MQConstants.HOST_NAME_PROPERTY, def.host());
        props.put(MQConstants.PORT_PROPERTY, def.port());
        props.put(MQConstants.CHANNEL_PROPERTY, def.channel());
        // Client transport: the connection goes over the network to host and port through the
        // named channel, not through a local bindings connection.
        props.put(MQConstants.TRANSPORT_PROPERTY, MQConstants.TRANSPORT_MQSERIES_CLIENT);
        props.put(MQConstants.APPNAME_PROPERTY, APP_NAME);
        // TLS properties are set only when the definition has a tls section; without it the
        // channel runs over plain TCP.
        if(def.tls() != null) {
            // maps the configured cipher to the MQ specific suite name
            props.put(MQConstants.SSL_CIPHER_SUITE_PROPERTY, TlsSupport.cipherSuite(def.tls().cipher()));
            // An empty peer name leaves the property out, so the distinguished name of the queue
            // manager certificate is not checked.
            if(!def.tls().peerName().isEmpty()) {
                props.put(MQConstants.SSL_PEER_NAME_PROPERTY, def.tls().peerName());
            }
            // a factory exists only when a trust or key store is configured
            SSLSocketFactory factory = TlsSupport.socketFactory(def.tls(),
                    (kind, path) -> credentials.storePassword(def, kind, path));
            // Null when neither store is configured, in which case the MQ client uses the JVM
            // default SSL settings. TlsSetupException and CancellationException from the store
            // setup are not MQExceptions, so they pass out of open and connect unchanged and never
            // mark needsAuth.
            if(factory != null) {
                props.put(MQConstants.SSL_SOCKET_FACTORY_PROPERTY, factory);
            }
        }
        // MQCSP authentication
        if (cred != null && cred.user() != null && !cred.user().isBlank()) {
            // Only a non-blank user turns on MQCSP; a Credentials with a blank user connects like
            // an anonymous attempt.
            props.put(MQConstants.USER_ID_PROPERTY, cred.user());
            props.put(MQConstants.PASSWORD_PROPERTY, new String(cred.password()));
            props.put(MQConstants.USE_MQCSP_AUTHENTICATION_PROPERTY, Boolean.TRUE);
        }
        // Connects at once; a failure raises the MQException whose reason code connect inspects.
        return new MQQueueManager(def.name(), props);
    }

    /**
     * Closes the queue manager connection, silently ignoring errors.
     *
     * @param qmgr manager connection or null
     */
    public static void disconnect(MQQueueManager qmgr) {
        // Accepts null so callers can pass a connection that was never established.
        if (qmgr == null) {
            return;
        }
        try {
            // Every exception, runtime ones included, is swallowed; callers cannot tell whether
            // the disconnect succeeded.
            qmgr.disconnect();
        }
        catch (Exception ignore) {
        }
    }

    // -- discovery ---------------------------------------------------------------

    /**
     * Result of a queue discovery: the queues found, and how they were obtained.
     */
    public record Discovery(List<QueueRef> queues, String method) {
    }

    /**
     * Discovers the browsable local queues of one queue manager.
     *
     * <p>With {@code queueNames=["*"]} this first fetches the queue name list and, if at most
     * {@link #TARGETED_MAX} names are allowed, queries those names one by one; otherwise, or
     * if the name list cannot be fetched, a single bulk query of all queues is done.
     * With literal {@code queueNames} entries each name (wildcards allowed) is queried.</p>
     *
     * <p>Requires PCF inquire permissions.</p>
     *
     * @param qmgrDef queue manager definition from the configuration
     * @param queueNames literal queue names and / or "*"
     * @param allow   allow predicate for queue names
     *
     * @return discovery result (queues + method description)
     *
     * @throws Exception on connect or PCF errors
     */
    public Discovery discoverQueues(AppConfig.QmgrDef qmgrDef, List<String> queueNames, Predicate<String> allow) throws Exception {
        // Goes through connect, so the anonymous-first and 2035 handling apply; the connection
        // lives only for this call and is closed in the finally block.
        MQQueueManager qmgr = connect(qmgrDef);
        PCFMessageAgent agent = null;
        try {
            // The PCF agent sends command messages over this connection; it is disconnected before
            // the connection itself in the finally block.
            agent = new PCFMessageAgent(qmgr);

            // LinkedHashMap keeps the order and drops duplicates
            Map<String, QueueRef> queues = new LinkedHashMap<>();

            // Only a list holding exactly one "*" takes this branch; ["*", "Q1"] is handled as two
            // literal names.
            if (queueNames.equals(List.of("*"))) {
                List<String> names = null;
                try {
                    // Only MQDataException is caught here; any other error while fetching the name
                    // list ends the whole discovery.
                    names = inquireNames(agent);
                }
                catch (MQDataException e) {
                    // name list not available: fall back to the bulk query
                }
                if (names != null) {
                    // distinct drops names repeated across several PCF responses. Example: 500
                    // names of which 40 pass allow give 40 targeted queries and the method "name
                    // list (500 queues) + 40 targeted queries"; with 61 allowed names the bulk
                    // query is used instead.
                    List<String> allowed = names.stream().filter(allow).distinct().toList();

                    // Zero allowed names also take this branch and return an empty list described
                    // as 0 targeted queries.
                    if (allowed.size() <= TARGETED_MAX) {
                        for (String name : allowed) {
                            inquireInto(agent, qmgrDef, name, allow, queues);
                        }

                        // Singular only for exactly one name, giving "1 targeted query".
                        return new Discovery(new ArrayList<>(queues.values()),
                                "name list (" + names.size() + " queues) + " + allowed.size() + " targeted quer"
                                        + (allowed.size() == 1 ? "y" : "ies"));
                    }
                }
                // bulk query, either because the name list failed or too many names are allowed
                inquireInto(agent, qmgrDef, "*", allow, queues);
                // The bulk replies pass through the same allow predicate in inquireInto, so both
                // paths keep the same set of queue names.
                return new Discovery(new ArrayList<>(queues.values()), "bulk query of all queues");
            }

            // Literal entries may hold wildcards; an entry matching nothing is skipped in
            // inquireInto, and a queue matched by several entries keeps the position and depth of
            // its first match.
            for (String name : queueNames) {
                inquireInto(agent, qmgrDef, name, allow, queues);
            }
            return new Discovery(new ArrayList<>(queues.values()), "targeted: " + String.join(", ", queueNames));
        }
        finally {
            // agent is still null if the PCFMessageAgent constructor threw; the connection is
            // closed either way.
            if (agent != null) {
                try {
                    agent.disconnect();
                }
                catch (Exception ignore) {
                }
            }
            disconnect(qmgr);
        }
    }

    /**
     * Fetches the names of all local queues (PCF INQUIRE_Q_NAMES).
     *
     * @param agent PCF connection (active)
     *
     * @return trimmed queue names
     *
     * @throws Exception on PCF errors
     */
    private static List<String> inquireNames(PCFMessageAgent agent) throws Exception {
        // INQUIRE_Q_NAMES with name "*" and type local returns only names, without queue
        // attributes.
        PCFMessage req = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q_NAMES);
        req.addParameter(CMQC.MQCA_Q_NAME, "*");
        req.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);
        List<String> names = new ArrayList<>();
        // One command may be answered by several response messages; names from all of them are
        // collected in order.
        for (PCFMessage resp : agent.send(req)) {
            for (String n : resp.getStringListParameterValue(CMQCFC.MQCACF_Q_NAMES)) {
                if (n != null && !n.isBlank()) {
                    // MQ returns names blank-padded to the fixed object name length, hence the
                    // trim; blank entries are dropped.
                    names.add(n.trim());
                }
            }
        }
        return names;
    }

    /**
     * Queries name and depth of the local queues matching a name (wildcards allowed)
     * and adds the allowed ones to the result map.
     *
     * @param agent   PCF connection to the queue manager
     * @param qmgrDef queue manager definition
     * @param name    queue name wildcard or literal name
     * @param allow   allow predicate for filtering
     * @param into    result map to append to
     *
     * @throws Exception on PCF errors
     */
    private static void inquireInto(PCFMessageAgent agent, AppConfig.QmgrDef qmgrDef,
            String name, Predicate<String> allow, Map<String, QueueRef> into) throws Exception {
        PCFMessage req = new PCFMessage(CMQCFC.MQCMD_INQUIRE_Q);
        // A wildcard such as APP.* gives one reply per matching local queue; a literal name gives
        // at most one.
        req.addParameter(CMQC.MQCA_Q_NAME, name);
        req.addParameter(MQConstants.MQIA_Q_TYPE, MQConstants.MQQT_LOCAL);

        // request only name + depth
        req.addParameter(CMQCFC.MQIACF_Q_ATTRS, new int[]{CMQC.MQCA_Q_NAME, CMQC.MQIA_CURRENT_Q_DEPTH});
        PCFMessage[] replies;
        try {
            replies = agent.send(req);
        }
        catch (MQDataException e) {
            // unknown queue or nothing found: tolerable
            if (e.reasonCode == MQConstants.MQRC_UNKNOWN_OBJECT_NAME || e.reasonCode == CMQCFC.MQRCCF_NONE_FOUND) {
                // Unknown object and none found both mean "no match" here, so a missing literal
                // name does not fail the discovery.
                return;
            }
            throw e;
        }
        for (PCFMessage resp : replies) {
            // Trimmed because PCF string values are padded; the trimmed name is both the map key
            // and the QueueRef name.
            String found = resp.getStringParameterValue(CMQC.MQCA_Q_NAME).trim();
            if (allow.test(found)) {
                // putIfAbsent keeps the first entry for a name, so an overlapping later query
                // neither moves it nor updates its depth.
                into.putIfAbsent(found, new QueueRef(qmgrDef, found, resp.getIntParameterValue(CMQC.MQIA_CURRENT_Q_DEPTH)));
            }
        }
    }

    /**
     * Queries the current queue depth.
     *
     * @param qmgr  manager connection
     * @param queue queue name
     *
     * @return current depth, or -1 if the queue cannot be inquired
     */
    public int depth(MQQueueManager qmgr, String queue) {
        MQQueue q = null;
        try {
            // Opened for inquire only, so no browse or get rights are needed; FAIL_IF_QUIESCING
            // makes the open fail while the queue manager is shutting down.
            q = qmgr.accessQueue(queue, MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING);
            return q.getCurrentDepth();
        }
        catch (MQException e) {
            // Every MQ failure, from the open or the inquire, becomes -1, the same marker browse
            // uses for an unknown depth.
            return -1;
        }
        finally {
            // q is still null if accessQueue failed; close ignores null.
            close(q);
        }
    }

    // -- browsing ----------------------------------------------------------------

    /**
     * Decision of a {@link DepthGuard} for a deep queue.
     */
    public enum DepthDecision {
        /** process the queue anyway */
        READ,
        /** skip this queue and continue with the next one */
        SKIP,
        /** abort the entire search */
        CANCEL
    }

    /**
     * Consulted before browsing a queue whose depth exceeds the configured guard depth.
     *
     * <p>Without guard (null) deep queues are processed without asking.</p>
     */
    public interface DepthGuard {
        /**
         * Decides whether to process, skip, or abort an unusually deep queue.
         *
         * @param qmgr   the parent queue manager definition
         * @param queue  the name of the deep queue
         * @param depth  the current depth of the queue
         *
         * @return decision: READ, SKIP, or CANCEL
         */
        DepthDecision decide(AppConfig.QmgrDef qmgr, String queue, int depth);
    }

    /**
     * Browse result of a queue.
     *
     * @param scanned     messages read
     * @param depth       queue depth at the start (-1 if unknown)
     * @param hits        messages inside the search window
     * @param headerMode  whether header mode was used
     * @param earlyStopped whether browsing was stopped before the end of the queue
     * @param skipped     whether the queue was skipped via the DepthGuard
     */
    public record BrowseResult(int scanned, int depth, int hits, boolean headerMode,
            boolean earlyStopped, boolean skipped) {

    }

    /**
     * Browses a queue non-destructively over a put time window.
     *
     * @param qmgr          manager connection
     * @param qmgrDef       queue manager definition (passed on with each message)
     * @param queue         queue name
     * @param from          start of the window (null = no limit)
     * @param until         end of the window (null = no limit)
     * @param stopAfterLate stop after so many consecutive messages put after {@code until} (0 = off)
     * @param guardDepth    depth above which the guard is asked (0 = off)
     * @param guard         asked for deep queues, may be null
     * @param consume       receives the hits
     * @param cancelled     checked before each message; true aborts with a CancellationException
     * @param progress      periodic progress events
     *
     * @return browse result
     *
     * @throws MQException  on MQ errors
     * @throws IOException  when reading the message data fails
     */
    public BrowseResult browse(MQQueueManager qmgr, AppConfig.QmgrDef qmgrDef, String queue,
            Instant from, Instant  until,
            int stopAfterLate, int guardDepth, DepthGuard guard,
            HitConsumer consume, BooleanSupplier cancelled, Progress progress)
            throws MQException, IOException {
        // Browse and inquire in one open, so the depth comes from the same handle that is then
        // browsed. A failed open propagates with nothing left to close.
        MQQueue q = qmgr.accessQueue(queue,
                MQConstants.MQOO_BROWSE | MQConstants.MQOO_INQUIRE | MQConstants.MQOO_FAIL_IF_QUIESCING);
        try {
            int depth;
            try {
                // A failed inquire leaves depth at -1, which also bypasses the guard below, since
                // -1 never exceeds a positive guardDepth.
                depth = q.getCurrentDepth();
            }
            catch (MQException e) {
                // no inquire rights: browse without depth information
                depth = -1;
            }
            // ask the guard before browsing a deep queue
            if (guardDepth > 0 && depth > guardDepth && guard != null) {
                // Example: guardDepth 10000 and depth 25000 ask the guard; with depth -1,
                // guardDepth 0 or a null guard, deep queues are browsed without asking.
                DepthDecision decision = guard.decide(qmgrDef, queue, depth);
                if (decision == DepthDecision.CANCEL) {
                    // Leaves browse through the finally block, so the queue handle is closed
                    // before the cancellation reaches the caller.
                    throw new CancellationException();
                }
                if (decision == DepthDecision.SKIP) {
                    // Skipped result: nothing scanned, headerMode reported false even when a
                    // window is set, and no progress event is sent.
                    return new BrowseResult(0, depth, 0, false, false, true);
                }
            }
            // with a time window, only the start of each message is read (truncated browse)
            // and the full message is read again under the cursor for hits only
            boolean headerMode = from != null || until != null;
            // NO_WAIT ends the loop with 2033 at the end of the queue instead of blocking;
            // PROPERTIES_FORCE_MQRFH2 returns message properties inside the payload as an RFH2
            // header.
            int common = MQConstants.MQGMO_NO_WAIT | MQConstants.MQGMO_FAIL_IF_QUIESCING
                    | MQConstants.MQGMO_PROPERTIES_FORCE_MQRFH2;
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            gmo.matchOptions = MQConstants.MQMO_NONE;   // no MsgId/CorrelId filter when browsing
            // The first get places the cursor on the first message; the options switch to
            // BROWSE_NEXT right after it.
            gmo.options = common | MQConstants.MQGMO_BROWSE_FIRST
                    | (headerMode ? MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG : 0);

            // re-reads the message under the browse cursor in full
            MQGetMessageOptions gmoByMsgId = new MQGetMessageOptions();
            gmoByMsgId.matchOptions = MQConstants.MQMO_NONE;
            // Reads the message under the browse cursor without moving the cursor, so the next
            // BROWSE_NEXT continues after it.
            gmoByMsgId.options = common | MQConstants.MQGMO_BROWSE_MSG_UNDER_CURSOR;

            int scanned = 0;
            int hits = 0;
            // Counts consecutive messages put after until; any message with a put time not after
            // until resets it.
            int lateStreak = 0;
            boolean earlyStopped = false;
            while (true) {
                // Checked before every get, so a cancel is noticed before the next message is
                // read, never while one is being handled.
                if (cancelled.getAsBoolean()) {
                    throw new CancellationException();
                }
                // A fresh MQMessage per get, so nothing from the previous message stays in the
                // buffer.
                MQMessage msg = new MQMessage();
                try {
                    if (headerMode) {
                        // Only the first 64 bytes are transferred; the MQMD arrives complete,
                        // which is all the window check needs.
                        q.get(msg, gmo,HEADER_PEEK_BYTES);
                    }
                    else {
                        q.get(msg, gmo);
                    }
                }
                catch (MQException e) {
                    // 2033 is the normal end of the queue, also for an empty queue, where scanned
                    // stays 0.
                    if (e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
                        break;
                    }
                    // With 2079 msg still holds the MQMD and the truncated data; only other codes
                    // are real errors.
                    if (e.reasonCode != MQConstants.MQRC_TRUNCATED_MSG_ACCEPTED) {
                        throw e;
                    }
                }
                // continue with BROWSE_NEXT from now on
                gmo.options = common | MQConstants.MQGMO_BROWSE_NEXT
                        | (headerMode ? MQConstants.MQGMO_ACCEPT_TRUNCATED_MSG : 0);
                // scanned counts every message read, inside the window or not, and is the position
                // handed to BrowsedMessage.
                scanned++;

                // A message without put time yields null and counts as inside the window.
                Instant put = msg.putDateTime == null ? null : msg.putDateTime.toInstant();
                // Both bounds are inclusive. Example: from 10:00 and until 11:00 accept a message
                // put at exactly 11:00 but not one put at 11:00:01.
                boolean inWindow = put == null  // or when not set
                        // inside time window?
                        || ((from == null || !put.isBefore(from)) && (until == null || !put.isAfter(until)));

                // count consecutive messages put after the window and stop at the limit
                if (until != null && put != null && put.isAfter(until)) {
                    // Example: stopAfterLate 3 stops on the third late message in a row; a message
                    // on or before until resets the streak, while one without put time leaves it
                    // as is. With 0 the streak grows but never stops the loop.
                    if (++lateStreak >= stopAfterLate && stopAfterLate > 0) {
                        earlyStopped = true;
                        break;
                    }
                } else if (put != null) {
                    // Reached for messages put on or before until, and for every message with a
                    // put time when until is null.
                    lateStreak = 0;
                }
                if (inWindow) {
                    MQMessage payload = msg;
                    if (headerMode) {
                        payload = new MQMessage();
                        try {
                            // The cursor still points at the peeked message, so this returns the
                            // same message in full.
                            q.get(payload, gmoByMsgId);
                        }
                        catch (MQException e) {
                            // 2033 here means the message disappeared after the peek; the loop
                            // moves on without a hit, and this path also skips the every-200
                            // progress check for that message.
                            if (e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
                                // message was removed in the meantime
                                continue;
                            }
                            throw e;
                        }
                    }
                    // Buffer sized from the full read; outside header mode msg itself already
                    // holds the whole message.
                    byte[] data = new byte[payload.getDataLength()];
                    payload.readFully(data);
                    // scanned is the one-based position of this message within the current browse.
                    BrowsedMessage bm = new BrowsedMessage(qmgrDef, queue, scanned, toMqmd(payload), data);
                    // Called on the browsing thread before the hit is handed to the consumer.
                    bm.parsed();
                    hits++;

                    if (!consume.accept(bm)) {
                        // Reported at once because the loop ends here; the final report after the
                        // loop follows.
                        progress.update(scanned, depth, hits);
                        break;
                    }
                }
                // Periodic report every 200 messages read, at 200, 400, 600 and so on.
                if (scanned % 200 == 0) {
                    progress.update(scanned, depth, hits);
                }
            }
            // The depth shown is at least the number scanned, so an unknown depth or a queue that
            // grew shows scanned instead; depth -1 with 50 scanned reports 50.
            progress.update(scanned, Math.max(depth, scanned), hits);
            // Unlike the final progress event, the result keeps the raw depth, including -1.
            return new BrowseResult(scanned, depth, hits, headerMode, earlyStopped, false);
        }
        finally {
            // Runs on every exit: normal end, cancellation, guard CANCEL and MQ or IO errors.
            close(q);
        }
    }

    /** Closes the queue handle, silently ignoring errors.
     *
     * @param queue queue handle to close
     */
    private static void close(MQQueue queue) {
        if (queue != null) {
            try {
                // Errors on close are dropped, so they cannot replace an exception already leaving
                // browse or depth.
                queue.close();
            }
            catch (MQException ignore) {
            }
        }
    }

    // -- MQMD -> model ---------------------------------------------------------------

    /**
     * Maps a received IBM MQ message header to the application's {@link Mqmd} model.
     *
     * @param message the raw IBM MQ client message whose header fields will be copied
     * @return a new {@link Mqmd} instance populated from the message's MQMD fields
     */
    static Mqmd toMqmd(MQMessage message) {
        // Copies each MQMD field one to one; nz applies only to the string fields, so those are
        // never null in the model.
        Mqmd m = new Mqmd();
        // Version is set to 2 for every message.
        m.version = 2;
        m.report = message.report;
        m.msgType = message.messageType;
        m.expiry = message.expiry;
        m.feedback = message.feedback;
        m.encoding = message.encoding;
        m.ccsid = message.characterSet;
        m.format = nz(message.format);
        m.priority = message.priority;
        m.persistence = message.persistence;
        m.msgId = message.messageId;
        m.correlId = message.correlationId;
        m.backoutCount = message.backoutCount;
        m.replyToQ = nz(message.replyToQueueName);
        m.replyToQMgr = nz(message.replyToQueueManagerName);
        m.userId = nz(message.userId);
        m.accountingToken = message.accountingToken;
        m.applIdentityData = nz(message.applicationIdData);
        m.putApplType = message.putApplicationType;
        m.putApplName = nz(message.putApplicationName);
        // Put time as an Instant, or null without one; browse uses the same conversion for its
        // window check.
        m.putInstant = message.putDateTime == null ? null : message.putDateTime.toInstant();
        m.applOriginData = nz(message.applicationOriginData);
        m.groupId = message.groupId;
        m.msgSeqNumber = message.messageSequenceNumber;
        m.offset = message.offset;
        m.msgFlags = message.messageFlags;
        m.originalLength = message.originalLength;
        return m;
    }

    /**
     * Returns the given string, or the empty string if {@code s} is null.
     *
     * @param s the string to check, may be null
     * @return {@code s} if non-null, else {@code ""}
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // -- Error explanations in plain English ------------------------------------

    /**
     * Explains a failure in plain English: the MQRC reason code with its meaning, if known.
     *
     * <p>For TLS related reason codes the TLS/JSSE message from the cause chain is added,
     * as the MQRC alone is rather general.</p>
     *
     * @param t the failure
     *
     * @return explanation for status/error display
     */
    public static String describe(Throwable t) {
        // Reason code from the first MQ exception in the cause chain, so a wrapped MQException is
        // explained as well.
        Integer reason = reasonCode(t);
        if (reason != null) {
            // Unlisted codes map to an empty meaning, which leaves only "MQRC n" plus any detail.
            String meaning = switch (reason) {
                case 2035 ->
                        "not authorized (check user/password or OAM/CHLAUTH)";
                case 2058 ->
                        "wrong queue manager name for this port";
                case 2059 ->
                        "queue manager not available (is it running? listener/port correct? TLS required on the channel?)";
                case 2085 ->
                        "queue does not exist";
                case 2537 ->
                        "channel not available";
                case 2538 ->
                        "host not reachable (network/firewall/port)";
                case 2539 ->
                        "channel configuration error";
                case 2540 ->
                        "unknown channel (check the SVRCONN name in the configuration)";
                case 2033 -> "no message available";
                case 2393 ->
                        "TLS initialization error (cipher, key store or trust store)";
                case 2399 ->
                        "TLS peer name does not match the queue manager certificate (check \"peerName\")";
                case 2400 ->
                        "TLS cipher not supported by this Java/MQ client (check \"cipher\")";
                case 2397 ->
                        "TLS handshake failed (certificate not trusted, cipher not accepted, or client certificate missing)";
                case 2009 ->
                        "connection broken (if the channel requires TLS, add \"tls\" to the configuration)";
                default -> "";
            };
            // TLS detail is looked up only for these four codes; for every other code detail stays
            // null.
            String detail = switch (reason) {
                case 2393, 2397, 2009, 2059 -> TlsSupport.tlsDetail(t);
                default -> null;
            };
            // Example: 2059 whose chain holds an SSL exception saying "Remote host terminated the
            // handshake" gets the log hint as meaning and keeps that message in brackets.
            if (TlsSupport.peerAborted(detail)) {
                // the client does not learn why; only the queue manager's error log knows
                meaning = "the queue manager ended the TLS handshake – the reason is in its error "
                        + "log AMQERR01.LOG, e.g. AMQ9660E (key repository not readable), "
                        + "AMQ9637E (client certificate missing), AMQ9631E (cipher does not match the channel)";
            }
            // Produces for example "MQRC 2085 – queue does not exist", with " [detail]" appended
            // when a TLS detail was found.
            return "MQRC " + reason
                    + (meaning.isEmpty() ? "" : " – " + meaning)
                    + (detail == null ? "" : " [" + detail + "]");
        }
        // no MQRC: TLS setup messages are already plain English
        if (t instanceof TlsSupport.TlsSetupException) {
            // Reached only when no MQ reason code is anywhere in the chain.
            return t.getMessage();
        }
        String message = t.getMessage();
        // Fallback such as "IOException: message", or only the simple class name when there is no
        // message.
        return t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Extracts the MQRC reason code from the given throwable or its cause chain ({@link MQException} or {@link MQDataException}).
     *
     * @param t the throwable to inspect (and whose cause chain is walked)
     *
     * @return the MQRC reason code, or null if none of the throwables in the chain carries one
     */
    private static Integer reasonCode(Throwable t) {
        // Walks from the outer throwable inward and returns the first code found, so an outer MQ
        // exception wins over one among its causes.
        for (Throwable x = t; x != null; x = x.getCause()) {
            if (x instanceof MQException mq) {
                return mq.reasonCode;
            }
            if (x instanceof MQDataException mqd) {
                return mqd.reasonCode;
            }
        }
        // Null rather than a number, so describe can tell a non-MQ failure apart.
        return null;
    }
}
