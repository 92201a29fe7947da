// Stand-ins for the ad-network adapters that an app adds beside the SDK, which can't be had here.
// The SDK finds them by name (AdapterFactory); each network gets its classes below, named
// <Network><Kind>Adapter. For the tests and the example only.
package ai.bellalin.mediation.adapters

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus
import ai.bellalin.sdk.BellalinSdkInitializationListener
import ai.bellalin.sdk.adapters.AdViewConfiguration
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.AdapterSdkConfiguration
import ai.bellalin.sdk.adapters.BellalinBannerAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseAdapterListener
import ai.bellalin.sdk.adapters.BellalinBaseBannerAdapter
import ai.bellalin.sdk.adapters.BellalinBaseInterstitialAdapter
import ai.bellalin.sdk.adapters.BellalinBaseNativeAdapter
import ai.bellalin.sdk.adapters.BellalinBaseRewardedAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSDKAdapter
import ai.bellalin.sdk.adapters.BellalinBaseSplashAdapter
import ai.bellalin.sdk.adapters.BellalinBidListener
import ai.bellalin.sdk.adapters.BellalinInterstitialAdapterListener
import ai.bellalin.sdk.adapters.BellalinNativeAdapterListener
import ai.bellalin.sdk.adapters.BellalinRewardedAdapterListener
import ai.bellalin.sdk.adapters.BellalinSplashAdapterListener
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.UUID

/**
 * A network's SDK: initializes at once; a bidder answers each bid request with a new token.
 */
open class StubSDKAdapter(private val bidder: Boolean) : BellalinBaseSDKAdapter {
    override fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration, sdkListener: BellalinSdkInitializationListener) {
        sdkListener.onComplete(initOnAdLoad(adapterSdkConfig))
    }

    override fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration): Error? = null

    override fun getBidRequest(config: AdapterSdkConfiguration, bidListener: BellalinBidListener) {
        if (bidder) bidListener.onBidReceived("${config.mTPName}-${UUID.randomUUID()}")
        else super.getBidRequest(config, bidListener)
    }

    override fun getSDKVersion(): String = "1.0.0"
}

/**
 * One load: it fills unless the line item config has "fill": false, answering after its "delayMs"
 * (none by default). An ad with markup from a bidding network needs the bid token it bid with.
 */
internal fun runLoad(config: AdapterAdConfiguration, bidder: Boolean, success: () -> Unit, failure: (AdapterAdRequestStatus) -> Unit) {
    val answer = {
        when {
            !config.mLineItemConfig.optBoolean("fill", true) -> failure(AdapterAdRequestStatus.AdapterError("No fill for ${config.mLineItemId}"))
            bidder && config.adResponse != null && config.mBidToken == null -> failure(AdapterAdRequestStatus.AdapterError("No bid token"))
            else -> success()
        }
    }
    val delay = config.mLineItemConfig.optLong("delayMs", 0)
    if (delay > 0) Handler(Looper.getMainLooper()).postDelayed(answer, delay) else answer()
}

/**
 * A plain view showing the markup or the line item: attached, it is displayed and makes an
 * impression; clicked, it reports the click and that the user left; detached, it is dismissed.
 */
internal fun adView(context: Context, config: AdapterAdConfiguration, listener: () -> BellalinBaseAdapterListener?, reuse: View? = null): TextView {
    val view = reuse as? TextView ?: TextView(context)
    view.text = config.adResponse ?: "${config.mTPName} ${config.mLineItemId}"
    view.setOnClickListener { listener()?.run { onAdClicked(); onAdUserLeftApplication() } }
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            listener()?.run { onAdDisplayed(); onAdImpression() }
        }

        override fun onViewDetachedFromWindow(v: View) {
            listener()?.onAdDismissed()
        }
    })
    return view
}

open class StubBannerAdapter(private val bidder: Boolean) : BellalinBaseBannerAdapter() {
    private var view: View? = null

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinBannerAdapterListener) {
        adapterListener = listener
        runLoad(adapterConfig, bidder, {
            view = adView(adapterConfig.context, adapterConfig, { adapterListener })
            listener.onLoadSuccess()
        }, { errorCode = it; listener.onLoadFailed(it) })
    }

    override fun getBannerView(): View? = view
}

/**
 * Full-screen ads show in a Dialog: shown, it is displayed and makes an impression; a click reports
 * the click and that the user left; closing it ends the ad.
 */
open class StubInterstitialAdapter(private val bidder: Boolean) : BellalinBaseInterstitialAdapter() {
    private var config: AdapterAdConfiguration? = null
    private var shown = false

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinInterstitialAdapterListener) {
        adapterListener = listener
        runLoad(adapterConfig, bidder, { config = adapterConfig; listener.onLoadSuccess() }, { errorCode = it; listener.onLoadFailed(it) })
    }

    override fun isReady(): Boolean = config != null && !shown

    override fun show() {
        val loaded = config
        if (loaded == null) {
            adapterListener?.onAdDisplayFailed()
            return
        }
        shown = true
        showDialog(loaded, { adapterListener }) { adapterListener?.onAdDismissed() }
    }
}

open class StubRewardedAdapter(private val bidder: Boolean) : BellalinBaseRewardedAdapter() {
    private var config: AdapterAdConfiguration? = null
    private var shown = false

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinRewardedAdapterListener) {
        adapterListener = listener
        runLoad(adapterConfig, bidder, { config = adapterConfig; listener.onLoadSuccess() }, { errorCode = it; listener.onLoadFailed(it) })
    }

    override fun isReady(): Boolean = config != null && !shown

    /**
     * Closing the ad earns the line item's "rewards", when it has any.
     */
    override fun show() {
        val loaded = config
        if (loaded == null) {
            adapterListener?.onAdDisplayFailed()
            return
        }
        shown = true
        showDialog(loaded, { adapterListener }) {
            val rewards = loaded.mLineItemConfig.optJSONObject("rewards")
            adapterListener?.onRewardActionCompleted(rewards?.keys()?.asSequence()?.associate { it as Any to rewards.get(it) })
            adapterListener?.onAdDismissed()
        }
    }
}

internal fun showDialog(config: AdapterAdConfiguration, listener: () -> BellalinBaseAdapterListener?, onClose: () -> Unit) {
    val dialog = Dialog(config.context)
    val content = TextView(config.context)
    content.text = config.adResponse ?: "${config.mTPName} ${config.mLineItemId}"
    content.setOnClickListener { listener()?.run { onAdClicked(); onAdUserLeftApplication() } }
    dialog.setContentView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    dialog.setOnShowListener { listener()?.run { onAdDisplayed(); onAdImpression() } }
    dialog.setOnDismissListener { onClose() }
    dialog.show()
}

open class StubNativeAdapter(private val bidder: Boolean) : BellalinBaseNativeAdapter() {
    private var config: AdapterAdConfiguration? = null

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinNativeAdapterListener) {
        adapterListener = listener
        runLoad(adapterConfig, bidder, { config = adapterConfig; listener.onLoadSuccess() }, { errorCode = it; listener.onLoadFailed(it) })
    }

    override fun getNativeAdView(adViewConfiguration: AdViewConfiguration): View? = config?.let { buildView(it, adViewConfiguration) { adapterListener } }
}

open class StubSplashAdapter(private val bidder: Boolean) : BellalinBaseSplashAdapter() {
    private var config: AdapterAdConfiguration? = null

    override fun load(adapterConfig: AdapterAdConfiguration, listener: BellalinSplashAdapterListener) {
        adapterListener = listener
        runLoad(adapterConfig, bidder, { config = adapterConfig; listener.onLoadSuccess() }, { errorCode = it; listener.onLoadFailed(it) })
    }

    override fun getSplashAdView(adViewConfiguration: AdViewConfiguration): View? = config?.let { buildView(it, adViewConfiguration) { adapterListener } }
}

/**
 * The view for a native or splash ad, reusing the convert view and as wide as the parent was said
 * to be.
 */
internal fun buildView(config: AdapterAdConfiguration, viewConfig: AdViewConfiguration, listener: () -> BellalinBaseAdapterListener?): View {
    val view = adView(viewConfig.context, config, listener, viewConfig.convertView)
    val width = viewConfig.parentViewWidth?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.MATCH_PARENT
    view.layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    return view
}

// Bellalin renders the server-to-server markup; Sample is a network that bids and fills post-bid.
class BellalinSDKAdapter : StubSDKAdapter(bidder = false)
class BellalinBannerAdapter : StubBannerAdapter(bidder = false)
class BellalinInterstitialAdapter : StubInterstitialAdapter(bidder = false)
class BellalinRewardedAdapter : StubRewardedAdapter(bidder = false)
class SampleSDKAdapter : StubSDKAdapter(bidder = true)
class SampleBannerAdapter : StubBannerAdapter(bidder = true)
class SampleInterstitialAdapter : StubInterstitialAdapter(bidder = true)
class SampleRewardedAdapter : StubRewardedAdapter(bidder = true)
class SampleNativeAdapter : StubNativeAdapter(bidder = true)
class SampleSplashAdapter : StubSplashAdapter(bidder = true)
