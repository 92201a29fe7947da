/*
 * Builds partner mediation adapters by reflection. Each getter turns the config's mTPName into a
 * class name in the mediation adapters package and creates it through its no-argument constructor.
 * The ad-format getters first make sure the partner SDK is initialized through AdapterInitManager,
 * trying to initialize it on demand, and return null if it still isn't. The SDK adapter getter
 * skips that check. Failing to find, build or cast the class also gives null, so callers must
 * handle a missing adapter.
 */
package ai.bellalin.prime

import ai.bellalin.core.Logger
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSplashAdapter

object AdapterFactory {

    private val TAG = AdapterFactory::class.java.simpleName

    @JvmStatic
    fun getSdkAdapter(config: AdapterSdkConfiguration): BellalinBaseSDKAdapter? {
        // The adapter class is found by name from mTPName, so a partner with mTPName "X" must ship
        // a class named XSDKAdapter in this package.
        val sdkAdapterPath =
            "ai.bellalin.mediation.adapters.${config.mTPName}SDKAdapter"
        // as? turns a class that exists but is not an SDK adapter into null instead of throwing.
        return createInstance(sdkAdapterPath) as? BellalinBaseSDKAdapter
    }

    /**
     * Creates the banner adapter for the given config
     * @param config configuration of the ad
     * @return the new adapter, or null if the partner is not enabled or the class can't be created
     */
    @JvmStatic
    fun getBannerAdapter(config: AdapterAdConfiguration): BellalinBaseBannerAdapter? {
        // A partner whose SDK does not end up marked initialized gets no adapter, even if its
        // class exists.
        if (!isAdapterEnabled(config)) return null

        val bannerAdapterPath =
            "ai.bellalin.mediation.adapters.${config.mTPName}BannerAdapter"
        // With mTPName "Foo" this loads ai.bellalin.mediation.adapters.FooBannerAdapter, and null
        // comes back if that class is not a banner adapter.
        return createInstance(bannerAdapterPath) as? BellalinBaseBannerAdapter
    }

    @JvmStatic
    fun getInterstitialAdapter(config: AdapterAdConfiguration): BellalinBaseInterstitialAdapter? {
        if (!isAdapterEnabled(config)) return null

        val interstitialAdapterPath =
            "ai.bellalin.mediation.adapters.${config.mTPName}InterstitialAdapter"
        return createInstance(interstitialAdapterPath) as? BellalinBaseInterstitialAdapter
    }

    @JvmStatic
    fun getNativeAdapter(config: AdapterAdConfiguration): BellalinBaseNativeAdapter? {
        if (!isAdapterEnabled(config)) return null

        val nativeAdapterPath =
            "ai.bellalin.mediation.adapters.${config.mTPName}NativeAdapter"
        return createInstance(nativeAdapterPath) as? BellalinBaseNativeAdapter
    }

    @JvmStatic
    fun getSplashAdapter(config: AdapterAdConfiguration): BellalinBaseSplashAdapter? {
        if (!isAdapterEnabled(config)) return null

        val splashAdapterPath =
            "ai.bellalin.mediation.adapters.${config.mTPName}SplashAdapter"
        return createInstance(splashAdapterPath) as? BellalinBaseSplashAdapter
    }

    @JvmStatic
    fun getRewardedAdapter(config: AdapterAdConfiguration): BellalinBaseRewardedAdapter? {
        if (!isAdapterEnabled(config)) return null
        val rewardedAdapterPath =
            "ai.bellalin.mediation.adapters.${config.mTPName}RewardedAdapter"
        return createInstance(rewardedAdapterPath) as? BellalinBaseRewardedAdapter
    }

    /**
     * Initialization runs only when the map shows no success yet. Its result is not used here, so
     * the map is read again, and a missing or false entry counts as disabled.
     */
    private fun isAdapterEnabled(config: AdapterAdConfiguration): Boolean {
        // if already initialized SDK
        if (AdapterInitManager.getInitMap()[config.mTPName] == true) {
            return true
        }

        // if not yet initialized SDK
        AdapterInitManager.initAdapterForAd(config)
        return AdapterInitManager.getInitMap()[config.mTPName] == true
    }

    /**
     * The class needs a no-argument constructor. A missing class, a missing or inaccessible
     * constructor, or one that throws are all caught as Exceptions, logged, and end in null. The
     * separate catches only change the log message.
     */
    private fun createInstance(adapterPath: String): Any? {
        try {
            val clazz = Class.forName(adapterPath)
            val constructor = clazz.getDeclaredConstructor()
            return constructor.newInstance()
        } catch (e: ClassNotFoundException) {
            Logger.error(TAG, "Exception occurred while finding class $adapterPath", e)
        } catch (e: NoSuchMethodException) {
            Logger.error(TAG, "Exception occurred while calling method on class $adapterPath", e)
        } catch (e: Exception) {
            Logger.error(TAG, "Exception occurred while getSDKBaseAdapter", e)
        }
        return null
    }
}
