/*
 * Four field-less marker singletons whose only difference is object identity, used as priority
 * levels.
 */
package app.base;

import types.Marker;

public final class Priority implements Marker {
    public static final Priority LOW = new Priority();
    public static final Priority NORMAL = new Priority();
    public static final Priority HIGH = new Priority();
    public static final Priority MAX = new Priority();
}
