// Stand-in for the safe collector: passes values on while the context is active, until n() releases it.
package r3

import kotlin.coroutines.CoroutineContext

class i_2(
    collector: q3.c_2,
    @JvmField val b: CoroutineContext,
) : q3.c_2 {
    @JvmField var a: q3.c_2? = collector

    override suspend fun emit(value: Any?) {
        val downstream = a ?: throw IllegalStateException("Emission after the collector was released")
        n3.v_2.a(b)
        downstream.emit(value)
    }

    /** Releases the wrapped collector. */
    fun n() {
        a = null
    }
}
