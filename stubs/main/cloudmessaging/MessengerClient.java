// Stand-in for the messenger RPC client: send(data) sends a request and returns the task of its reply.
package cloudmessaging;

import android.os.Bundle;

import com.google.android.gms.tasks.Task;

public interface MessengerClient {
    Task<Object> send(Bundle data);
}
