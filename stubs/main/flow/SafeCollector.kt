// Stand-in for the flow's safe collector: passes values on while the context is active, until release() releases it.
package flow

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

class SafeCollector(
    collector: FlowCollector<Any?>,
    @JvmField val collectContext: CoroutineContext,
) : FlowCollector<Any?> {
    @JvmField var collector: FlowCollector<Any?>? = collector

    override suspend fun emit(value: Any?) {
        val downstream = collector ?: throw IllegalStateException("Emission after the collector was released")
        // kotlinx also rejects emission from another coroutine context; this stub checks only
        // cancellation.
        collectContext.ensureActive()
        downstream.emit(value)
    }

    /** Releases the wrapped collector. */
    fun release() {
        collector = null
    }
}
