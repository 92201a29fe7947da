/*
 * Lists ad formats, each with a string key and an optional size; only BANNER gets a default size,
 * 320 by 50.
 */
package ai.bellalin.prime

import ai.bellalin.ads.AdSize

enum class AdType(adType: String, size: AdSize? = null) {
    BANNER("banner", AdSize(320, 50)),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    NATIVE("native"),
    SPLASH("splash");

    /**
     * Enum constants are process-wide singletons, so these setters change the values for all users
     * of that constant.
     */
    private var adType = adType
    private var size = size

    fun getAdType(): String {
        return adType
    }

    fun setAdType(adType: String) {
        this.adType = adType
    }

    fun getSize(): AdSize? {
        return size
    }

    fun setSize(size: AdSize?) {
        this.size = size
    }
}
