/*
 * Names a queue on a queue manager with its depth; toString omits a negative depth.
 */
package de.obtalio.model;

import de.obtalio.config.AppConfig;

public record QueueRef(AppConfig.QmgrDef qmgr, String name, int depth) {

    @Override
    public String toString() {
        return qmgr.env() + " › " + qmgr.name() + " › " + name
                + (depth >= 0 ? "   (" + depth + ")" : "");
    }
}
