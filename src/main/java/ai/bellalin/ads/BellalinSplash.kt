/*
 * Wraps a SplashAd controller for one ad unit. Construction builds the controller and a callback
 * forwarder, checks that the SDK is initialized, and then initializes the controller, so load,
 * getAdView and destroy are only reachable after that. Controller events reach SplashCallbacks,
 * which relays each one to the listener last set through setAdListener; if no listener is set,
 * events are dropped. getAdView first writes the view configuration into the controller's
 * publisher settings, then returns the controller's current view, which may be null.
 */
package ai.bellalin.ads

import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinSplashAdListener
import ai.bellalin.prime.AdType
import ai.bellalin.prime.SdkInitializer
import ai.bellalin.prime.SplashAd

import android.content.Context
import android.view.View

import java.lang.ref.WeakReference

class BellalinSplash(context: Context, adUnitId: String, mAdSize: AdSize) {

    private val adSize: AdSize = mAdSize
    private var context: Context = context
    private var adController: SplashAd

    private var adListener: BellalinSplashAdListener? = null
    private var callbacks: SplashCallbacks

    init {
        adController = SplashAd()
        // The callbacks hold only a weak reference, and each callback acts on the ad passed in
        // rather than on splashRef.
        callbacks = SplashCallbacks(WeakReference(this))
        // The check runs after the controller and callbacks exist but before init, so an
        // uninitialized SDK makes the constructor throw and the controller is never initialized.
        if (!SdkInitializer.isInitialized)
            throw SdkNotInitializedException(AdType.SPLASH.getAdType())
        adController.init(adUnitId, this.context, callbacks)
    }

    fun load() {
        adController.load(adSize)
    }

    fun setAdListener(listener: BellalinSplashAdListener) {
        adListener = listener
    }

    fun getAdView(adViewConfiguration: BellalinNativeAdViewConfiguration): View? {
        adController.mPubSettings.nativeConfig = adViewConfiguration
        return adController.adView
    }

    fun destroy() {
        adController.destroy()
    }

    class SplashCallbacks(var splashRef: WeakReference<BellalinSplash>) : BellalinSplashAdListener() {

        override fun onAdLoadSucceeded(ad: BellalinSplash) {
            ad.adListener?.onAdLoadSucceeded(ad)
        }

        override fun onAdLoadFailed(ad: BellalinSplash, status: BellalinAdRequestStatus) {
            ad.adListener?.onAdLoadFailed(ad, status)
        }

        override fun onAdClicked(ad: BellalinSplash, params: HashMap<String, Any>) {
            ad.adListener?.onAdClicked(ad, params)
        }

        /**
         * The impression data is not forwarded; the listener receives only the ad.
         */
        override fun onAdImpression(ad: BellalinSplash, impressionData: ImpressionData?) {
            ad.adListener?.onAdImpression(ad)
        }

        override fun onAdDisplayed(ad: BellalinSplash) {
            ad.adListener?.onAdDisplayed(ad)
        }

        override fun onAdDismissed(ad: BellalinSplash) {
            ad.adListener?.onAdDismissed(ad)
        }

        override fun onUserLeftApplication(ad: BellalinSplash) {
            ad.adListener?.onUserLeftApplication(ad)
        }

    }
}
