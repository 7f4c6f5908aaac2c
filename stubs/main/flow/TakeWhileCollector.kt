// Stand-in for the take-while collector: passes values while the predicate holds, then aborts the flow.
package flow

import kotlinx.coroutines.flow.FlowCollector

class TakeWhileCollector(
    @JvmField val predicate: FlowPredicate,
    @JvmField val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (!predicate.test(value)) throw AbortFlowException(this)
        downstream.emit(value)
    }
}
