/*
 * Base for a context element that is itself a one-element context, identified by its key. Folding
 * applies the operation once to the element. Lookup, key removal and joining with another context
 * are delegated to ContextOps, and the added context is null-checked first.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import ops.ContextOps;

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
    public final Object fold(Object initial, Function2<Object, Object, Object> operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return ContextOps.combine(this, context);
    }

    @Override
    public ContextElement get(ContextKey key) {
        return ContextOps.findElement(this, key);
    }
}
