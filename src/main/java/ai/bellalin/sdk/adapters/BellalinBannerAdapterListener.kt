/*
 * Adds expand and collapse callbacks to the base listener for banners.
 */
package ai.bellalin.sdk.adapters

interface BellalinBannerAdapterListener:BellalinBaseAdapterListener {
    fun onAdExpanded()
    fun onAdCollapsed()
}
