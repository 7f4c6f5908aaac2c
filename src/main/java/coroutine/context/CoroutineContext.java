/*
 * Context contract: look up an element by key, drop a key, fold over the elements, and join with
 * another context.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContext {

    public abstract ContextElement get(ContextKey key);

    public abstract CoroutineContext minusKey(ContextKey key);

    public abstract Object fold(Object initial, Function2<Object, Object, Object> operation);

    CoroutineContext plus(CoroutineContext context);
}
