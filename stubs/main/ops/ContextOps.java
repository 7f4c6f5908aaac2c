// Stand-in for kotlin.coroutines' context operations (CoroutineContext.plus, Element.minusKey / get, CombinedContext).
package ops;

import coroutine.context.ContextElement;
import coroutine.context.ContextKey;
import coroutine.context.CoroutineContext;
import coroutine.context.EmptyContext;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class ContextOps {
    private ContextOps() {
    }

    // left + right: each element of right replaces left's element of the same key and goes last.
    public static CoroutineContext combine(CoroutineContext left, CoroutineContext right) {
        Intrinsics.checkNotNullParameter(left, "left");
        Intrinsics.checkNotNullParameter(right, "right");
        if (right == EmptyContext.INSTANCE) {
            return left;
        }
        return (CoroutineContext) right.fold(left, (acc, item) -> {
            ContextElement element = (ContextElement) item;
            CoroutineContext rest = ((CoroutineContext) acc).minusKey(element.getKey());
            // Kotlin's plus also moves any ContinuationInterceptor to the end after each step, so
            // it is found first; this stub keeps plain insertion order.
            return rest == EmptyContext.INSTANCE ? element : new Combined(rest, element);
        });
    }

    // A single element without key: nothing is left.
    public static CoroutineContext removeKey(ContextElement element, ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return element.getKey().equals(key) ? EmptyContext.INSTANCE : element;
    }

    public static ContextElement findElement(ContextElement element, ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return element.getKey().equals(key) ? element : null;
    }

    // Two or more elements: everything in left, then element; no key appears twice.
    private static final class Combined implements CoroutineContext {
        private final CoroutineContext left;
        private final ContextElement element;

        Combined(CoroutineContext left, ContextElement element) {
            this.left = left;
            this.element = element;
        }

        @Override
        public ContextElement get(ContextKey key) {
            Intrinsics.checkNotNullParameter(key, "key");
            Combined current = this;
            while (true) {
                ContextElement found = current.element.get(key);
                if (found != null) {
                    return found;
                }
                if (!(current.left instanceof Combined next)) {
                    return current.left.get(key);
                }
                current = next;
            }
        }

        @Override
        public CoroutineContext minusKey(ContextKey key) {
            Intrinsics.checkNotNullParameter(key, "key");
            if (element.get(key) != null) {
                return left;
            }
            CoroutineContext newLeft = left.minusKey(key);
            if (newLeft == left) {
                return this;
            }
            return newLeft == EmptyContext.INSTANCE ? element : new Combined(newLeft, element);
        }

        // Left to right: the oldest element first.
        @Override
        public Object fold(Object initial, Function2<Object, Object, Object> operation) {
            Intrinsics.checkNotNullParameter(operation, "operation");
            return operation.invoke(left.fold(initial, operation), element);
        }

        @Override
        public CoroutineContext plus(CoroutineContext context) {
            return combine(this, context);
        }
    }
}
