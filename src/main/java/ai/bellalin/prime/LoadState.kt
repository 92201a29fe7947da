/*
 * Tracks whether a load is still running, has succeeded or has failed.
 */
package ai.bellalin.prime

enum class LoadState {
    LOADING, LOADED, FAILED
}
