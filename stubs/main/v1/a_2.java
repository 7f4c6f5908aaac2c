// Stand-in for the Play services task completion listener: told once when a task completes.
package v1;

public interface a_2 {
    void a(n_2 task);
}
