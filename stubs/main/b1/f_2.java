// Stand-in for the source of an error dialog; the .kt only stores it, calling no member.
package b1;

public interface f_2 {
}
