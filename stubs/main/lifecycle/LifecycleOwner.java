// Stand-in for androidx.lifecycle's LifecycleOwner and its registry: holds the owner's current state.
package lifecycle;

public final class LifecycleOwner {
    // Moved by the owning activity's lifecycle callbacks.
    public LifecycleState state = LifecycleState.INITIALIZED;
}
