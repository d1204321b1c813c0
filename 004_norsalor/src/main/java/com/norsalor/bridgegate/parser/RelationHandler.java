/*
 * Base for consumers of finished relations: subclasses implement processRelation, and apply lets a
 * handler be passed wherever a Guava function from relation to nothing is expected.
 */
package com.norsalor.bridgegate.parser;

import com.google.common.base.Function;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Relation;
import com.norsalor.util.log.Log;

public abstract class RelationHandler implements Function<Relation, Void> {

    public abstract void processRelation(Relation relation)
            throws InterruptedException;

    public void close() {
    }

    @Override
    public Void apply(Relation relation) {
        try {
            processRelation(relation);
        } catch (InterruptedException e) {
            // An interrupt is logged and rethrown as an unchecked BridgeGateException, so callers
            // of apply need not declare InterruptedException.
            Log.debug(getClass(), "Relation processing interrupted", e);
            throw new BridgeGateException("Could not process relation", e);
        }
        return null;
    }

}
