// Stand-in for the Kotlin function reference OnBackPressedDispatcher::updateEnabledCallbacks, bound to one dispatcher.
package activity;

import functions.Action;

import runtime.FunctionBase;

public final class EnabledCallbackRef extends FunctionBase implements Action {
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
    public void invoke() {
        ((OnBackPressedDispatcher) receiver).updateEnabledCallbacks();
    }
}
