package coroutine.context;

import functions.PairFunction;
import runtime.Checks;

import java.io.Serializable;

/**
 * Identity for plus: empty.plus(c) returns c unchanged, and fold returns initial untouched.
 */
public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final CoroutineContext minusKey(ContextKey key) {
        Checks.checkNotNull(key, "key");
        return this;
    }

    @Override
    public final int hashCode() {
        // Every empty context hashes to the same constant 0.
        return 0;
    }

    @Override
    public final Object fold(Object initial, PairFunction operation) {
        return initial;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        Checks.checkNotNull(context, "context");
        return context;
    }

    @Override
    public final ContextElement get(ContextKey key) {
        Checks.checkNotNull(key, "key");
        return null;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
