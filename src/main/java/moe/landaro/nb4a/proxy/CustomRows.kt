package moe.landaro.nb4a.proxy

/**
 * Rows of an editor that are stored in the profile cache under their own keys rather than as one
 * field each: [read] builds the value from the cached rows, [write] fills the rows from a value.
 */
interface CustomRows<T> {
    fun read(): T

    fun write(config: T)
}
