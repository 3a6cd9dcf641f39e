/*
 * Corruption handler that answers a corruption exception by calling a supplied function.
 */
package util.handlers;

import datastore.CorruptionException;
import datastore.CorruptionHandler;
import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;

public final class ProducerHandler implements CorruptionHandler {
    private final Function1 produceNewData;

    public ProducerHandler(Function1 produceNewData) {
        this.produceNewData = produceNewData;
    }

    @Override 
    public Object handleCorruption(CorruptionException corruptionException, Continuation continuation) {
        // Runs synchronously and ignores the continuation; the function's result, of whatever
        // type, is returned unchanged.
        return this.produceNewData.invoke(corruptionException);
    }
}
