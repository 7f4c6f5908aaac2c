// Stand-in for a library's marker interface: no members, implementers are told apart by identity.
package types;

public interface Marker {
}
