// Stand-in for a flow transform: apply(value) is the value to emit in its place.
package flow

interface FlowTransform {
    suspend fun apply(value: Any?): Any?
}
