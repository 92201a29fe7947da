/*
 * Carries publisher settings for one ad unit. Only adUnit is a constructor property, so it alone
 * enters equals, hashCode and copy.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize
import ai.bellalin.ads.BellalinNativeAdViewConfiguration

data class PubSettings(
    var adUnit: String,
) {
    var placementId: String? = null
    var extras: Map<String, String>? = null
    var adSize: AdSize? = null
    var nativeConfig: BellalinNativeAdViewConfiguration? = null
    var debugMode: Boolean = false
    var hardwareAccelerationDisabled: Boolean = false
}
