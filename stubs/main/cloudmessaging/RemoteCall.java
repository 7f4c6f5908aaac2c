// Stand-in for a remote call: accept(client, source) makes the call on client and completes source.
package cloudmessaging;

public interface RemoteCall {
    void accept(Object client, Object source);
}
