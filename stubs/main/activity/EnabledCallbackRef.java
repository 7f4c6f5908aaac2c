// Stand-in for the Kotlin function reference OnBackPressedDispatcher::updateEnabledCallbacks, bound to one dispatcher.
package activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * As a Lambda, equals is identity; a Kotlin function reference compares name, signature and
 * receiver.
 */
public final class EnabledCallbackRef extends Lambda<Unit> implements Function0<Unit> {
    public final Object receiver;
    public final Class<?> owner;
    public final String name;
    public final String signature;

    // The last three ints are the reference's flags; nothing here reads them.
    public EnabledCallbackRef(int arity, Object receiver, Class<?> owner, String name, String signature,
            int flags, int unused1, int unused2) {
        super(arity);
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }

    @Override
    public Unit invoke() {
        ((OnBackPressedDispatcher) receiver).updateEnabledCallbacks();
        return Unit.INSTANCE;
    }
}
