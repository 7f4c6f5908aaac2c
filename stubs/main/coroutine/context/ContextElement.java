// Stand-in for kotlin.coroutines.CoroutineContext.Element: a context of one element, found by its key.
package coroutine.context;

public interface ContextElement extends CoroutineContext {
    ContextKey getKey();
}
