// Stand-in for kotlin.jvm.internal.Lambda: the base of function objects, which knows its arity.
package runtime;

public abstract class FunctionBase {
    public final int arity;

    public FunctionBase(int arity) {
        this.arity = arity;
    }
}
