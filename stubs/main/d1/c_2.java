// Stand-in for a Play services API client: it names the minimum Play services version it needs.
package d1;

public interface c_2 {
    int a();
}
