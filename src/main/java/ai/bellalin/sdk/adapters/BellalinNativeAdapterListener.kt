/*
 * Native listener that adds nothing to the base callbacks; it only names the type.
 */
package ai.bellalin.sdk.adapters

interface BellalinNativeAdapterListener:BellalinBaseAdapterListener
