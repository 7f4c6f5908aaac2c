// Stand-in for a flow predicate: a(value) tells whether the value may pass.
package t

interface n_2 {
    suspend fun a(value: Any?): Boolean
}
