/*
 * Stand-in for the MQ server: replaces the client's MQQueueManager when the Maven profile "stubs"
 * is active. Queue managers are folders under the system property mqstub.dir (default
 * stubs/queues), each queue a sub-folder, each message a file (see MQQueue). A "users" file with
 * user=password lines in a queue manager folder makes a connect without matching credentials fail
 * with 2035. Host, port, channel and TLS properties are accepted and not used.
 */
package com.ibm.mq;

import com.ibm.mq.constants.MQConstants;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Properties;

public class MQQueueManager {

    private final Path folder;

    public MQQueueManager(String name, Hashtable<?, ?> props) throws MQException {
        folder = Path.of(System.getProperty("mqstub.dir", "stubs/queues")).resolve(name);
        if (!Files.isDirectory(folder)) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_Q_MGR_NOT_AVAILABLE, this);
        }
        Path users = folder.resolve("users");
        if (Files.isRegularFile(users)) {
            Properties known = new Properties();
            try (Reader r = Files.newBufferedReader(users)) {
                known.load(r);
            } catch (IOException e) {
                throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_NOT_AUTHORIZED, this, e);
            }
            Object user = props.get(MQConstants.USER_ID_PROPERTY);
            Object password = props.get(MQConstants.PASSWORD_PROPERTY);
            if (user == null || password == null || !password.equals(known.getProperty(user.toString()))) {
                throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_NOT_AUTHORIZED, this);
            }
        }
    }

    /** The queue manager's folder, for the stand-in PCF agent. */
    public Path folder() {
        return folder;
    }

    public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
        Path q = folder.resolve(queueName.trim());
        if (queueName.isBlank() || !Files.isDirectory(q)) {
            throw new MQException(MQConstants.MQCC_FAILED, MQConstants.MQRC_UNKNOWN_OBJECT_NAME, this);
        }
        return new MQQueue(q);
    }

    public void disconnect() throws MQException {
        // nothing is held open between calls
    }
}
