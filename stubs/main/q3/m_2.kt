// Stand-in for the take-while collector: passes values while the predicate holds, then aborts the flow.
package q3

class m_2(
    @JvmField val a: t.n_2,
    @JvmField val b: c_2,
) : c_2 {
    override suspend fun emit(value: Any?) {
        if (!a.a(value)) throw r3.a_2(this)
        b.emit(value)
    }
}
