// Stand-in for the flow: c(collector) emits its values into collector.
package q3

interface b_2 {
    suspend fun c(collector: c_2)
}
