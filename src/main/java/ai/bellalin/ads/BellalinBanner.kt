/*
 * Hosts a banner ad inside a RelativeLayout that can be built from an XML layout, which reads an
 * adUnitId attribute, or from code with an ad unit id. Both constructors refuse to build unless
 * the prime SDK is initialized, and then pass the id, the context and a BannerCallbacks instance
 * to a BannerAdController. The ad size comes from setBannerSize or from the layout params when the
 * view is attached. When the layout has no size yet, a global layout listener waits for one.
 * load() hands that size to the controller. Attach and detach register and unregister the
 * controller's lifecycle and start and stop its refresh. BannerCallbacks relays controller events
 * to the publisher listener. On a successful load it first asks the controller to show the banner.
 * The controller and the callbacks hold only weak references to the banner.
 */
package ai.bellalin.ads

import ai.bellalin.ads.exceptions.InValidAdUnitIdException
import ai.bellalin.ads.exceptions.SdkNotInitializedException
import ai.bellalin.ads.listeners.BellalinBannerAdListener
import ai.bellalin.core.AdSizeProvider
import ai.bellalin.core.Logger
import ai.bellalin.prime.AdType
import ai.bellalin.prime.BannerAdController
import ai.bellalin.prime.SdkInitializer as PrimeSdkInitializer

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import java.lang.ref.WeakReference
import java.util.HashMap

class BellalinBanner : RelativeLayout {
    private val tag: String = BellalinBanner::class.java.simpleName
    /**
     * Nullable because it is assigned in the constructor bodies; requestAd dereferences it with
     * !!, which holds because both constructors assign it before calling requestAd.
     */
    private var context: Context? = null
    /**
     * Created during property initialization, before either constructor body runs, and given only
     * a weak reference to this banner.
     */
    private var adManager: BannerAdController = BannerAdController(WeakReference(this))
    /**
     * Unset until setBannerSize() runs or the view is attached with layout params; load() before
     * either throws UninitializedPropertyAccessException. A size set before is kept unless the
     * layout params give a fixed one.
     */
    private lateinit var mAdSize: AdSize
    private var adListener: BellalinBannerAdListener? = null
    /**
     * Must stay declared after adManager: property initializers run in declaration order, so
     * moving this line above would wrap an adManager that has not been assigned yet.
     */
    private var callbacks = BannerCallbacks(WeakReference(this), WeakReference(adManager))
    /**
     * Keeps the listener added by addLayoutListener so onDetachedFromWindow can remove it.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    @Throws(SdkNotInitializedException::class)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        this.context = context
        // When the SDK is not initialized, SdkNotInitializedException propagates out of the
        // constructor, and so out of layout inflation for an XML banner.
        if (PrimeSdkInitializer.isInitialized) {
            var attributeValue: String?
            val adUnitId: String?
            val attributeName: String = "adUnitId"
            val namespace: String = "http://schemas.android.com/apk/lib/com.bellalin.ads"
            if (attributeSet != null) {
                // The attribute is looked up under the SDK's own namespace, so a layout must
                // declare adUnitId with that namespace's prefix.
                attributeValue = attributeSet.getAttributeValue(namespace, attributeName)
            } else {
                attributeValue = null
            }
            // Without an adUnitId attribute the ad unit is left unset.
            if (attributeValue != null) {
                adUnitId = parseAdUnitId(attributeValue)
                if (adUnitId != null) {
                    requestAd(adUnitId)
                } else {
                    // A value that is present but malformed throws here after parseAdUnitId has
                    // logged why. Values shorter than the prefix count as malformed.
                    throw InValidAdUnitIdException()
                }
            }
        } else {
            throw SdkNotInitializedException(AdType.BANNER.getAdType())
        }
    }

    @Throws(SdkNotInitializedException::class)
    constructor(context: Context, adUnitId: String) : super(context) {
        if (PrimeSdkInitializer.isInitialized) {
            this.context = context
            requestAd(adUnitId)
        } else {
            throw SdkNotInitializedException(AdType.BANNER.getAdType())
        }
    }

    private fun requestAd(adUnitId: String) {
        adManager.init(adUnitId, context!!, callbacks)
    }

    /**
     * Trims the value, checks case-insensitively that it starts with "adUnit-", and returns the
     * rest trimmed again. For example, "  ADUNIT- 12345 " becomes "ADUNIT- 12345", matches the
     * prefix, leaves " 12345" and returns "12345". A value with any other prefix is logged and
     * gives null.
     */
    private fun parseAdUnitId(placementIdAttribute: String): String? {
        try {
            val builder = StringBuilder(placementIdAttribute.trim())
            if ("adUnit-".equals(builder.substring(0, 7), true)) {
                val substring = builder.substring(7, builder.length)
                // Trim characters <= ' ' from both ends.
                var startIndex = 0
                var endIndex = substring.length - 1
                var startFound = false
                while (startIndex <= endIndex) {
                    val index = if (!startFound) startIndex else endIndex
                    val isWhitespace = substring[index] <= ' '
                    if (!startFound) {
                        if (!isWhitespace) {
                            startFound = true
                        } else {
                            startIndex++
                        }
                    } else if (!isWhitespace) {
                        break
                    } else {
                        endIndex--
                    }
                }
                // Only the prefix, or the prefix followed by whitespace, yields an empty string
                // rather than null; that empty id is still passed to the controller.
                return substring.subSequence(startIndex, endIndex + 1).toString()
            }
            Logger.log(
                1,
                tag,
                "AdUnit id value supplied in XML layout is not valid. Please make sure adUnit id is in adUnit-0123456789 format."
            )
            Logger.log(1, tag, "Invalid AdUnit id: $placementIdAttribute")
        } catch (e: StringIndexOutOfBoundsException) {
            Logger.log(
                1,
                tag,
                "AdUnit id value supplied in XML layout is not valid. Please make sure adUnit id is in plid-0123456789 format."
            )
            Logger.log(1, tag, "Invalid adUnit id: $placementIdAttribute")
        }
        return null
    }

    private fun updateAdSize() {
        // Runs on attach and from the layout listener. A positive layout size always overwrites
        // mAdSize, while a missing or non-positive one only fills it when nothing was set.
        if (this.layoutParams != null && (hasLayoutSize() || !this::mAdSize.isInitialized)) {
            // Converts the layout size from pixels to dp. A MATCH_PARENT or WRAP_CONTENT value is
            // negative and gets converted as it stands, only when no size was set.
            mAdSize = AdSize(AdSizeProvider.pxToDp(this.layoutParams.width), AdSizeProvider.pxToDp(this.layoutParams.height))
        }
    }

    private fun hasLayoutSize(): Boolean {
        // MATCH_PARENT, WRAP_CONTENT and zero all count as no size, because only strictly positive
        // pixel values pass.
        return this.layoutParams != null && this.layoutParams.height > 0 && this.layoutParams.width > 0
    }

    /**
     * removeOnGlobalLayoutListener is only available from API 16.
     */
    @TargetApi(16)
    private fun addLayoutListener() {
        // Each call adds a new listener and overwrites layoutListener, so detaching removes only
        // the most recent one.
        this.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            // The listener stays registered until a layout pass gives a positive width and height,
            // then takes that size and removes itself; detaching removes it too.
            override fun onGlobalLayout() {
                try {
                    if (hasLayoutSize()) {
                        updateAdSize()
                        viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )
                    }
                } catch (e: Exception) {
                    // The exception is logged and swallowed; if it came before the removal, the
                    // listener stays registered and tries again on the next layout pass.
                    Logger.log(
                        1,
                        tag,
                        "BellalinBanner.onGlobalLayout() handler threw unexpected error"
                    )
                }
            }
        }.also { layoutListener = it })
    }

    fun load() {
        // Reads mAdSize at call time, so call it after setBannerSize or after an attach that
        // produced a size.
        adManager.load(mAdSize)
    }

    fun setAdListener(adListener: BellalinBannerAdListener) {
        this.adListener = adListener
    }

    fun setBannerSize(adSize: AdSize) {
        this.mAdSize = adSize
        // Only a positive width and height resize the layout params; for example, 320x50 dp
        // becomes dpToPx(320) by dpToPx(50) pixels. Other sizes are stored but leave the layout
        // untouched, and without layout params only the stored size changes.
        if (this.mAdSize.width > 0 && this.mAdSize.height > 0) {
            var layoutParams: ViewGroup.LayoutParams? =
                this.layoutParams
            if (layoutParams != null) {
                layoutParams.width = AdSizeProvider.dpToPx(this.mAdSize.width)
            }
            layoutParams = this.layoutParams
            if (layoutParams != null) {
                layoutParams.height = AdSizeProvider.dpToPx(this.mAdSize.height)
            }
        }
    }

    fun getAdSize(): AdSize {
        return mAdSize
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The size is resolved first: a fixed layout size is taken at once, and otherwise the
        // listener waits for a layout pass that gives a positive size.
        updateAdSize()
        if (!hasLayoutSize()) {
            addLayoutListener()
        }
        // Paired with unregisterLifecycle and stopRefresh in onDetachedFromWindow, so refresh only
        // runs while the view is attached.
        adManager.registerLifecycle()
        adManager.updateRefresh()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes a listener that is still waiting for a size, so it does not outlive this
        // attachment.
        layoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
        adManager.unregisterLifecycle()
        adManager.stopRefresh()
    }

    fun disableHardwareAcceleration() {
        // Only sets a flag in the controller's publisher settings; when it takes effect is up to
        // the controller.
        adManager.mPubSettings.hardwareAccelerationDisabled = true
    }

    fun destroy() {
        adManager.destroy()
    }

    //========================================================================================
    // CLASS: BannerCallbacks
    //======================================================================================== 
    class BannerCallbacks(
        var bannerRef: WeakReference<BellalinBanner>,
        var adManager: WeakReference<BannerAdController>
    ) : BellalinBannerAdListener() {

        /**
         * Each callback acts on the banner passed as ad, not on bannerRef, and does nothing when
         * no publisher listener is set. impressionData is dropped, because the publisher listener
         * receives only the banner.
         */
        override fun onAdImpression(ad: BellalinBanner, impressionData: ImpressionData?) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdImpression(ad)
        }

        override fun onAdExpanded(ad: BellalinBanner) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdExpanded(ad)
        }

        override fun onAdCollapsed(ad: BellalinBanner) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdCollapsed(ad)
        }

        override fun onUserLeftApplication(ad: BellalinBanner) {
            val listener = ad.adListener
            if (listener != null)
                listener.onUserLeftApplication(ad)
        }

        override fun onAdLoadSucceeded(ad: BellalinBanner) {
            // The controller is asked to show the banner before the publisher is told. If the
            // weakly held controller has been collected, only the listener is notified.
            val manager = adManager.get()
            if (manager != null){
                manager.showBannerWithAnimation()
            }
            val listener = ad.adListener
            if (listener != null)
                listener.onAdLoadSucceeded(ad)
        }

        override fun onAdLoadFailed(ad: BellalinBanner, status: BellalinAdRequestStatus) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdLoadFailed(ad, status)
        }

        override fun onAdClicked(ad: BellalinBanner, params: HashMap<String, Any>) {
            val listener = ad.adListener
            if (listener != null)
                listener.onAdClicked(ad, params)
        }
    }
}
