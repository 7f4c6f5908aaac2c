// Stand-in for the store v0.j_2 is built with; the .kt calls no member.
package v0;

public interface l_2 {
}
