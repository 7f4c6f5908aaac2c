// Stand-in for androidx.activity's edge-to-edge defaults: the scrim colour for a bar whose icons cannot adapt.
package activity;

public final class WindowFlags {
    // Color.argb(0x80, 0x1b, 0x1b, 0x1b): half-opaque dark grey.
    public static final int DEFAULT_SCRIM = 0x801b1b1b;

    private WindowFlags() {
    }
}
