// Stand-in for a Play services type the .kt only takes as a constructor argument; no members called.
package d1;

public interface d_2 {
}
