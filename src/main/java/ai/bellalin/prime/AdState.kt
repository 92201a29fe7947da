/*
 * Lists the states an ad moves through, from creation to expansion.
 */
package ai.bellalin.prime

enum class AdState {
    STATE_CREATED,
    STATE_LOADING,
    STATE_AVAILABLE,
    STATE_LOADED,
    STATE_FAILED,
    STATE_RENDERED,
    STATE_EXPANDED,
}
