// Stand-in for androidx.activity's SystemBarStyle: the scrim a system bar gets over light and dark content.
package activity;

public final class SystemBarStyle {
    // Both transparent: the page shows through the bar.
    public final int lightScrim;
    public final int darkScrim;

    /**
     * Fixed transparent; androidx takes scrims as arguments.
     */
    public SystemBarStyle() {
        this.lightScrim = 0x00000000;
        this.darkScrim = 0x00000000;
    }

    public int scrim(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }
}
