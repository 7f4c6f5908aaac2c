// Stand-in for a flow predicate: test(value) tells whether the value may pass.
package flow

interface FlowPredicate {
    suspend fun test(value: Any?): Boolean
}
