// Stand-in for androidx.activity.result's ActivityResultLauncher: starts one registered contract under its request code.
package result;

import activity.ComponentActivity;

import app.update.ActivityDispatch;

import contract.ResultContract;

public final class ResultLauncher {
    public final ComponentActivity activity;
    public final ResultContract contract;
    public final int requestCode;
    // Gets the parsed answer from the activity's result callbacks.
    public final ActivityDispatch callback;

    public ResultLauncher(ComponentActivity activity, ResultContract contract, int requestCode, ActivityDispatch callback) {
        this.activity = activity;
        this.contract = contract;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    // ActivityNotFoundException from starting an activity reaches the caller.
    public void launch(Object input) {
        contract.launch(activity, input, requestCode);
    }
}
