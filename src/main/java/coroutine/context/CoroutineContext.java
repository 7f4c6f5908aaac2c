package coroutine.context;

import functions.PairFunction;

/**
 * Keyed set of elements; fold visits each element, and plus merges two contexts.
 */
public interface CoroutineContext {

    public abstract ContextElement get(ContextKey key);

    public abstract CoroutineContext minusKey(ContextKey key);

    public abstract Object fold(Object initial, PairFunction operation);

    CoroutineContext plus(CoroutineContext context);
}
