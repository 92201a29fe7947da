/*
 * Adds a reward-completion callback with an optional map to the interstitial callbacks.
 */
package ai.bellalin.sdk.adapters

interface BellalinRewardedAdapterListener : BellalinInterstitialAdapterListener {
    fun onRewardActionCompleted(rewards: Map<Any, Any>?)
}
