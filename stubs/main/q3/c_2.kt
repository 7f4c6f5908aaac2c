// Stand-in for the flow collector: receives each value a flow emits.
package q3

interface c_2 {
    suspend fun emit(value: Any?)
}
