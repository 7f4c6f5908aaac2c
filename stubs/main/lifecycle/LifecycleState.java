// Stand-in for androidx.lifecycle's Lifecycle.State: ordered, so compareTo tells "at least".
package lifecycle;

public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
