// Stand-in for kotlin.jvm.functions.Function2: a function of two arguments.
package functions;

public interface PairFunction {
    Object invoke(Object first, Object second);
}
