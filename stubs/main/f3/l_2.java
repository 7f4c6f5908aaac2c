// Stand-in for kotlin.jvm.functions.Function1 (minified name kept): a function of one argument.
package f3;

public interface l_2 {
    Object i(Object value);
}
