/*
 * Stand-in for the MQ server's command server: replaces the client's PCFMessageAgent when the
 * Maven profile "stubs" is active. It answers MQCMD_INQUIRE_Q_NAMES and MQCMD_INQUIRE_Q from the
 * queue folders of the stand-in MQQueueManager with real PCFMessage replies; every queue counts
 * as local, and a generic name ends in '*'.
 */
package com.ibm.mq.headers.pcf;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;
import com.ibm.mq.headers.MQDataException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class PCFMessageAgent {

    private final MQQueueManager qmgr;

    public PCFMessageAgent(MQQueueManager qmgr) throws MQDataException {
        this.qmgr = qmgr;
    }

    public PCFMessage[] send(PCFMessage request) throws PCFException, MQDataException, IOException {
        String filter = request.getStringParameterValue(MQConstants.MQCA_Q_NAME).trim();
        List<String> names;
        try (Stream<Path> dirs = Files.list(qmgr.folder())) {
            names = dirs.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(n -> filter.endsWith("*") ? n.startsWith(filter.substring(0, filter.length() - 1))
                            : n.equals(filter))
                    .sorted().toList();
        }
        if (request.getCommand() == MQConstants.MQCMD_INQUIRE_Q_NAMES) {
            PCFMessage reply = new PCFMessage(MQConstants.MQCFT_RESPONSE, request.getCommand(), 1, true);
            reply.addParameter(MQConstants.MQCACF_Q_NAMES, names.toArray(new String[0]));
            return new PCFMessage[] {reply};
        }
        if (request.getCommand() != MQConstants.MQCMD_INQUIRE_Q) {
            throw new PCFException(MQConstants.MQCC_FAILED, MQConstants.MQRCCF_COMMAND_FAILED, this);
        }
        if (names.isEmpty()) {
            throw new PCFException(MQConstants.MQCC_FAILED, MQConstants.MQRCCF_NONE_FOUND, this);
        }
        List<PCFMessage> replies = new ArrayList<>();
        for (String name : names) {
            PCFMessage reply = new PCFMessage(MQConstants.MQCFT_RESPONSE, request.getCommand(),
                    replies.size() + 1, replies.size() + 1 == names.size());
            reply.addParameter(MQConstants.MQCA_Q_NAME, name);
            try {
                reply.addParameter(MQConstants.MQIA_CURRENT_Q_DEPTH, qmgr.accessQueue(name, MQConstants.MQOO_INQUIRE).getCurrentDepth());
            } catch (MQException e) {
                throw new MQDataException(e.getCompCode(), e.getReason(), this);
            }
            replies.add(reply);
        }
        return replies.toArray(new PCFMessage[0]);
    }

    public void disconnect() throws MQDataException {
        // the stand-in holds no connection of its own
    }
}
