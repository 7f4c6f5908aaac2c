// Stand-in for a one-value holder: a is the value (q3.j_2 keeps the last value it passed on there).
package g3

class m_2 {
    @JvmField var a: Any? = null
}
