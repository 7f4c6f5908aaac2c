// Stand-in for the Play services task continuation: maps a completed task to its next result.
package v1;

public interface c_2 {
    Object e(n_2 task);
}
