// Stand-in for the coroutine job: a context element that can be cancelled; a(context) checks it.
package n3

import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class v_2 : AbstractCoroutineContextElement(Key) {
    @Volatile @JvmField var cancelled = false

    fun cancel() {
        cancelled = true
    }

    companion object Key : CoroutineContext.Key<v_2> {
        /** Throws CancellationException if context holds a cancelled job. */
        @JvmStatic
        fun a(context: CoroutineContext) {
            if (context[Key]?.cancelled == true) throw CancellationException("Job was cancelled")
        }
    }
}
