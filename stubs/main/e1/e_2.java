// Stand-in for a remote call: accept(client, source) makes the call on client and completes source.
package e1;

public interface e_2 {
    void accept(Object client, Object source);
}
