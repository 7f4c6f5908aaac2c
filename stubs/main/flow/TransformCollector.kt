// Stand-in for the mapping collector: emits each value transformed; last keeps the last value passed on.
package flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class TransformCollector(
    @JvmField val last: Ref.ObjectRef<Any?>,
    @JvmField val downstream: FlowCollector<Any?>,
    @JvmField val transform: FlowTransform,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val mapped = transform.apply(value)
        last.element = mapped
        downstream.emit(mapped)
    }
}
