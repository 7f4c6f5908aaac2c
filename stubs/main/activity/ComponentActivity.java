// Stand-in for androidx.activity's ComponentActivity: lifecycle state, the back dispatcher and activity-result launchers.
package activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.update.ActivityDispatch;

import contract.ResultContract;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

import lifecycle.LifecycleOwner;
import lifecycle.LifecycleState;

import result.ResultLauncher;

public class ComponentActivity extends Activity {
    // Request code of the first registration; each later one takes the next code.
    public static final int FIRST_REQUEST_CODE = 0x100;

    public final LifecycleOwner lifecycleRegistry = new LifecycleOwner();
    // Made on first use; a press no enabled handler takes runs the Activity's own back.
    public final Lazy<OnBackPressedDispatcher> backDispatcher =
            LazyKt.lazy(() -> new OnBackPressedDispatcher(this::platformBack));
    // Index i holds the launcher of request code FIRST_REQUEST_CODE + i.
    private final ArrayList<ResultLauncher> launchers = new ArrayList<>();

    /**
     * This stub never checks the lifecycle and numbers request codes in order from 0x100; androidx
     * throws IllegalStateException when a launcher is registered once the activity is STARTED, and
     * picks random request codes.
     */
    public final ResultLauncher registerForActivityResult(ResultContract contract, ActivityDispatch callback) {
        ResultLauncher launcher = new ResultLauncher(this, contract, FIRST_REQUEST_CODE + launchers.size(), callback);
        launchers.add(launcher);
        return launcher;
    }

    private ResultLauncher launcherFor(int requestCode) {
        int index = requestCode - FIRST_REQUEST_CODE;
        return index >= 0 && index < launchers.size() ? launchers.get(index) : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultLauncher launcher = launcherFor(requestCode);
        if (launcher != null && launcher.contract.kind == ResultContract.ACTIVITY) {
            launcher.callback.onResult(launcher.contract.parseResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ResultLauncher launcher = launcherFor(requestCode);
        if (launcher != null && launcher.contract.kind != ResultContract.ACTIVITY) {
            launcher.callback.onResult(launcher.contract.parsePermissionResult(permissions, grantResults));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        backDispatcher.getValue().onBackPressed();
    }

    // The platform's back: finishes the activity (or moves a task root to the back).
    @SuppressWarnings("deprecation")
    private void platformBack() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.state = LifecycleState.CREATED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.state = LifecycleState.STARTED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.state = LifecycleState.RESUMED;
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.state = LifecycleState.STARTED;
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.state = LifecycleState.CREATED;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.state = LifecycleState.DESTROYED;
        super.onDestroy();
    }
}
