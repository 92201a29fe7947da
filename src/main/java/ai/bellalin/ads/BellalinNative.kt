/*
 * Wraps a NativeAd controller for native ads of a size fixed at construction. The init block
 * throws SdkNotInitializedException unless the prime SDK is initialized. Otherwise it initializes
 * the controller with the ad unit id, the context and a NativeCallbacks instance. load always
 * requests the size given to the constructor. getAdView stores the view configuration in the
 * controller's settings before returning the controller's view. NativeCallbacks forwards events to
 * the publisher listener when one is set.
 */
package ai.bellalin.ads

import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinNativeAdListener
import ai.bellalin.prime.AdType
import ai.bellalin.prime.NativeAd
import ai.bellalin.prime.SdkInitializer as PrimeSdkInitializer

import android.content.Context
import android.view.View

import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * mAdSize is a read-only constructor property, so changing the size means building a new instance.
 */
class BellalinNative @Throws(SdkNotInitializedException::class) constructor(private var context: Context, adUnitId: String, private val mAdSize: AdSize) {

    private var adListener: BellalinNativeAdListener? = null
    private var adManager = NativeAd()
    private var callbacks = NativeCallbacks(WeakReference(this))

    /**
     * Runs after the property initializers declared above it, so callbacks and adManager exist
     * here.
     */
    init {
        if (PrimeSdkInitializer.isInitialized) {
            adManager.init(adUnitId, context, callbacks)
        } else {
            throw SdkNotInitializedException(AdType.NATIVE.getAdType())
        }
    }

    fun load() {
        adManager.load(mAdSize)
    }

    fun setAdListener(listener: BellalinNativeAdListener) {
        adListener = listener
    }

    fun getAdView(adViewConfiguration: BellalinNativeAdViewConfiguration): View? {
        // The configuration is stored before adView is read, so the view the controller returns
        // can reflect it; the result may be null.
        adManager.mPubSettings.nativeConfig = adViewConfiguration
        return adManager.adView
    }

    fun destroy() {
        adManager.destroy()
    }

    //========================================================================================
    // CLASS: NativeCallbacks
    //========================================================================================
    class NativeCallbacks(var nativeRef: WeakReference<BellalinNative>) : BellalinNativeAdListener() {

        /**
         * Callbacks use the native ad passed as ad, not nativeRef, and do nothing without a
         * publisher listener; onAdImpression drops impressionData.
         */
        override fun onAdLoadSucceeded(ad: BellalinNative) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdLoadSucceeded(ad)
        }

        override fun onAdLoadFailed(ad: BellalinNative, status: BellalinAdRequestStatus) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdLoadFailed(ad, status)
        }

        override fun onAdClicked(ad: BellalinNative, params: HashMap<String,Any>) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdClicked(ad, params)
        }

        override fun onAdImpression(ad: BellalinNative, impressionData: ImpressionData?) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdImpression(ad)
        }

        override fun onAdDisplayed(ad: BellalinNative) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdDisplayed(ad)
        }

        override fun onAdDismissed(ad: BellalinNative) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdDismissed(ad)
        }

        override fun onUserLeftApplication(ad: BellalinNative) {
            val listener = ad.adListener
            if (listener != null)
                listener.onUserLeftApplication(ad)
        }
    }
}
