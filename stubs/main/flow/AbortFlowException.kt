// Stand-in for the flow abort: thrown by the collector in owner to end collection early.
package flow

import java.util.concurrent.CancellationException

/**
 * Unlike kotlinx, which drops the stack trace of this exception, the stack trace is captured here.
 */
class AbortFlowException(@JvmField val owner: Any) : CancellationException("Flow collection aborted by its collector")
