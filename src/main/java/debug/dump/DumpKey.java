/*
 * Wraps a non-null name used as a map key in the debug dump. Equality, hash and text all come from
 * that name, so two keys with the same name are interchangeable.
 */
package debug.dump;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class DumpKey {
    public final String name;

    public DumpKey(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof DumpKey) {
            return Objects.equals(this.name, ((DumpKey) obj).name);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    @Override
    public final String toString() {
        return this.name;
    }
}
