// Stand-in for the mapping collector: emits each value transformed; a keeps the last value passed on.
package q3

class j_2(
    @JvmField val a: g3.m_2,
    @JvmField val b: c_2,
    @JvmField val c: b2.b_2,
) : c_2 {
    override suspend fun emit(value: Any?) {
        val mapped = c.a(value)
        a.a = mapped
        b.emit(mapped)
    }
}
