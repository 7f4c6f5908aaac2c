// Stand-in for androidx.fragment's BackStackRecord op: a command and whether a back gesture expanded it.
package fragments;

public final class StackOp {
    public int command;
    public boolean fromExpanded;

    public StackOp(int command, boolean fromExpanded) {
        this.command = command;
        this.fromExpanded = fromExpanded;
    }
}
