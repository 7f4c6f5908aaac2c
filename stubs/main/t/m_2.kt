// Stand-in for a flow of fixed values: h(collector) emits them in order.
package t

class m_2(@JvmField val a: Iterable<Any?>) {
    suspend fun h(collector: q3.c_2) {
        for (value in a) collector.emit(value)
    }
}
