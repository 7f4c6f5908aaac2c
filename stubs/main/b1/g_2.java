// Stand-in for a provided dependency p0.d_2 is built with; the .kt calls no member.
package b1;

public interface g_2 {
}
