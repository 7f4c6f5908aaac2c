// Stand-in for kotlin.coroutines.CoroutineContext.Key: identifies one kind of context element.
package coroutine.context;

public interface ContextKey {
}
