/*
 * Extends the base listener with a callback for a failed display.
 */
package ai.bellalin.sdk.adapters

interface BellalinInterstitialAdapterListener:BellalinBaseAdapterListener {
    fun onAdDisplayFailed()
}
