/*
 * Wraps an InterstitialController behind a small publisher API. The constructor throws
 * SdkNotInitializedException unless the prime SDK is initialized. Otherwise it initializes the
 * controller with the ad unit id, the context and an InterstitialCallbacks instance. load, show,
 * isAdReady and destroy delegate straight to the controller. InterstitialCallbacks receives the
 * controller's events and forwards each one to the listener set through setAdListener, doing
 * nothing when none is set.
 */
package ai.bellalin.ads

import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinInterstitialAdListener
import ai.bellalin.prime.AdType
import ai.bellalin.prime.InterstitialController
import ai.bellalin.prime.SdkInitializer as PrimeSdkInitializer

import android.content.Context

import java.lang.ref.WeakReference

class BellalinInterstitial {

    /**
     * lateinit, but assigned before the controller is initialized; without SDK initialization the
     * constructor throws, so no instance exists with this unset.
     */
    private lateinit var context: Context
    private var adListener: BellalinInterstitialAdListener? = null
    private var adManager: InterstitialController = InterstitialController()
    /**
     * With no primary constructor, these initializers run at the start of the constructor, so
     * callbacks already exists when it is handed to adManager.init.
     */
    private var callbacks = InterstitialCallbacks(WeakReference(this))


    @Throws(SdkNotInitializedException::class)
    constructor(context: Context, adUnitId: String) {
        if (PrimeSdkInitializer.isInitialized) {
            this.context = context
            // The controller receives the callbacks object, never the publisher listener, so
            // setAdListener may be called before or after construction.
            adManager.init(adUnitId, context, callbacks)
        } else {
            throw SdkNotInitializedException(AdType.INTERSTITIAL.getAdType())
        }
    }

    fun setAdListener(adListener: BellalinInterstitialAdListener) {
        this.adListener = adListener
    }

    fun load() {
        adManager.load()
    }

    fun show() {
        // Whether show does anything without a loaded ad is decided by the controller; isAdReady
        // reports the controller's readiness.
        adManager.show()
    }

    fun isAdReady(): Boolean {
        return adManager.isReady()
    }

    fun destroy() {
        adManager.destroy()
    }

    //========================================================================================
    // CLASS: InterstitialCallbacks
    //========================================================================================
    class InterstitialCallbacks(var interstitialRef: WeakReference<BellalinInterstitial>) : BellalinInterstitialAdListener() {



        /**
         * Callbacks use the interstitial passed as ad rather than interstitialRef. impressionData
         * is dropped, because the publisher listener receives only the interstitial.
         */
        override fun onAdImpression(ad: BellalinInterstitial, impressionData: ImpressionData?) {
            val listener = ad.adListener
            if(listener != null)
                listener.onAdImpression(ad)
        }

        override fun onAdDisplayed(ad: BellalinInterstitial) {
            val listener = ad.adListener
            if(listener != null)
                listener.onAdDisplayed(ad)
        }

        override fun onAdDisplayFailed(ad: BellalinInterstitial) {
            val listener = ad.adListener
            if(listener != null)
                listener.onAdDisplayFailed(ad)
        }

        override fun onAdDismissed(ad: BellalinInterstitial) {
            val listener = ad.adListener
            if(listener != null)
                listener.onAdDismissed(ad)
        }

        override fun onUserLeftApplication(ad: BellalinInterstitial) {
            val listener = ad.adListener
            if(listener != null)
                listener.onUserLeftApplication(ad)
        }

        override fun onAdLoadSucceeded(ad: BellalinInterstitial) {
            val listener = ad.adListener
            if(listener != null)
                listener.onAdLoadSucceeded(ad)
        }

        override fun onAdLoadFailed(ad: BellalinInterstitial, status: BellalinAdRequestStatus) {
            val listener = ad.adListener
            if(listener != null)
                listener.onAdLoadFailed(ad, status)
        }

        /**
         * rewards may be null and is forwarded unchanged.
         */
        override fun onRewardsUnlocked(ad: BellalinInterstitial, rewards: Map<Any, Any>?) {
            val listener = ad.adListener
            if(listener != null)
                listener.onRewardsUnlocked(ad, rewards)
        }

        override fun onAdClicked(ad: BellalinInterstitial, params: HashMap<String,Any>) {
            val listener = ad.adListener
            if(listener != null)
                listener.onAdClicked(ad, params)
        }
    }
}
