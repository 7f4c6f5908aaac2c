// Stand-in for the flow abort: thrown by the collector in b to end collection early.
package r3

import java.util.concurrent.CancellationException

class a_2(@JvmField val b: Any) : CancellationException("Flow collection aborted by its collector")
