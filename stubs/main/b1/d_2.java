// Stand-in for the messenger RPC client: b(data) sends a request and returns the task of its reply.
package b1;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;

public interface d_2 {
    Task<Object> b(Bundle data);
}
