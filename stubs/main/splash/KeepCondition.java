// Stand-in for androidx.core.splashscreen's SplashScreen.KeepOnScreenCondition.
package splash;

public interface KeepCondition {
    // True while the splash screen should stay up.
    boolean shouldKeep();
}
