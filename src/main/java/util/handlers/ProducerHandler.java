package util.handlers;

import D2.d_2;

import L2.l_2;

/**
 * Answers every exception with whatever produceNewData returns for it; continuation is not used.
 */
public final class ProducerHandler implements H.b_2 {
    private final l_2 produceNewData;

    public ProducerHandler(l_2 produceNewData) {
        this.produceNewData = produceNewData;
    }

    @Override 
    public Object a(H.a_2 corruptionException, d_2 continuation) {
        return this.produceNewData.i(corruptionException);
    }
}
