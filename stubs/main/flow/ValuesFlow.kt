// Stand-in for a flow of fixed values: collectSafely(collector) emits them in order.
package flow

import kotlinx.coroutines.flow.FlowCollector

class ValuesFlow(@JvmField val values: Iterable<Any?>) {
    suspend fun collectSafely(collector: FlowCollector<Any?>) {
        for (value in values) collector.emit(value)
    }
}
