package coroutine.context;

import functions.PairFunction;
import ops.ContextOps;
import runtime.Checks;

/**
 * Context that holds just this one element, found by its key.
 */
public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public final ContextKey getKey() {
        return key;
    }

    @Override
    public CoroutineContext minusKey(ContextKey key) {
        return ContextOps.removeKey(this, key);
    }

    @Override
    public final Object fold(Object initial, PairFunction operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        Checks.checkNotNull(context, "context");
        return ContextOps.combine(this, context);
    }

    @Override
    public ContextElement get(ContextKey key) {
        return ContextOps.findElement(this, key);
    }
}
