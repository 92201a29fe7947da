/*
 * Enumerates four ad flow stages, from server request to show.
 */
package ai.bellalin.prime

enum class AdFlowStage {
    SERVER_REQUEST,
    AUCTION,
    SSWB,
    SHOW,
}
