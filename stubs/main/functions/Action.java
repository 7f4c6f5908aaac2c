// Stand-in for kotlin.jvm.functions.Function0 returning Unit: a call with no arguments and no result.
package functions;

public interface Action {
    void invoke();
}
