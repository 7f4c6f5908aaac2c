// Stand-in for the parcel helper of the cloud messaging calls: a is the class loader replies are read with.
package o1;

public final class a_2 {
    public static final ClassLoader a = a_2.class.getClassLoader();

    private a_2() {
    }
}
