/*
 * Abstract base for the store's states, built through the marker constructor.
 */
package datastore;

import kotlin.jvm.internal.DefaultConstructorMarker;

abstract class State {
    private State() {
    }

    public State(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
