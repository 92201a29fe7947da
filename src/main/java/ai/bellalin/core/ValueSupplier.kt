package ai.bellalin.core

/**
 * Supplies a new value each call, such as the empty list that a parsed JSON array fills.
 */
interface ValueSupplier<T> {
    /**
     * Must return a new instance each call, so that parsed lists share no storage.
     */
    fun get(): T
}
