// Stand-in for the messenger RPC client: b(data) sends a request and returns the task of its reply.
package b1;

import android.os.Bundle;

import v1.n_2;

public interface d_2 {
    n_2 b(Bundle data);
}
