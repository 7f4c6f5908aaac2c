// Stand-in for a flow transform: a(value) is the value to emit in its place.
package b2

interface b_2 {
    suspend fun a(value: Any?): Any?
}
