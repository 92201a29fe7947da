/*
 * Manages one ad request from auction response to rendering and reports tracker events along the
 * way. handleAdResponse stores the request and response, picks currentAd and starts the AUCTION
 * timer, and startAuction stops that timer. getAdapterConfiguration turns currentAd's markup into
 * an adapter configuration or fails the request with InvalidAdMarkup. startRenderTimeout arms the
 * SSWB timer, whose callback cancels the adapter. reportNoFill reads bellalinAdResponse and
 * requestStartTime, so handleAdResponse must run before it.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.ads.core.protocol.BellalinAdResponse.AdTrackerType
import ai.bellalin.common.core.configs.MediationClientConfig
import ai.bellalin.common.core.configs.MediationServerConfig
import ai.bellalin.common.core.protocol.AdRequest
import ai.bellalin.core.ConfigType
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import android.content.Context
import android.os.SystemClock
import android.util.Base64
import org.json.JSONObject

abstract class BaseAdManager(
   val context: Context,
   val mediationServerConfig: MediationServerConfig,
   val listener: AdListener,
) {

   /**
    * One timer serves both the AUCTION and SSWB stages, and each stage is started and stopped by
    * its key.
    */
   private val timer = TimeoutManager()
   /**
    * cancelAdapter writes drop details into an adapter's entry here; with no entry, null info is
    * passed to the tracker.
    */
   var adapterStates: MutableMap<BellalinBaseAdAdapter<*>, InternalAdapterInfo> = mutableMapOf()

   /**
    * lateinit: reading it before handleAdResponse throws UninitializedPropertyAccessException.
    */
   lateinit var bellalinAdResponse:BellalinAdResponse

   /**
    * Read at construction; the cast throws ClassCastException if the stored config has another
    * type.
    */
   val clientConfig =
      PrimeModule.getConfig(ConfigType.MEDIATION_CLIENT) as MediationClientConfig

   /**
    * cancelAdapter sets this to null, and the helpers below dereference it with !!, so calling
    * them after a cancel throws.
    */
   var currentAd: BellalinAdResponse.Ads? = null

   var loadLatency: Long? = null

   var adRequest: AdRequest? = null

   /**
    * Base for renderLatency in reportNoFill, e.g. a response handled at 1000 ms and a no-fill at
    * 1750 ms gives 750.
    */
   var requestStartTime: Long? = null

   open suspend fun handleAdResponse(
      adRequest: AdRequest,
      adResponse: BellalinAdResponse,
      loadLatency: Long
   ) {
      this.adRequest = adRequest
      this.bellalinAdResponse = adResponse
      // Only the last ad in the response is examined, and it becomes currentAd when it carries
      // markup (an S2S or header-bidding ad); otherwise currentAd keeps its previous value. An
      // empty ads list throws here.
      if (adResponse.ads.last().adm != null) currentAd = adResponse.ads.last()
      this.loadLatency = loadLatency
      requestStartTime = SystemClock.elapsedRealtime()
      // A null auctionTimeout throws here, before any timer starts.
      val timeout = adResponse.auctionTimeout!!
      timer.start(AdFlowStage.AUCTION, timeout) { handleAuctionTimeout() }
   }

   private fun hasS2sMarkup(): Boolean {
      return currentAd!!.s2s && currentAd!!.adm != null
   }

   private fun isHeaderBidderAd(hbAdapter: MediationServerConfig.Adapters?): Boolean {
      return !currentAd!!.s2s && currentAd!!.adm != null && hbAdapter != null && hbAdapter.headerBidder!!
   }

   private fun buildAdapterConfiguration(hbAdapter: MediationServerConfig.Adapters?): AdapterAdConfiguration {
      var adapterMeta: JSONObject?
      val lineItemMeta: JSONObject
      var adapterName: String
      var pubSdkNetworkId = ""
      if (hbAdapter == null) {
         lineItemMeta = JSONObject()
         adapterMeta = JSONObject()
         // With no header-bidder adapter, the empty meta objects and the "Bellalin" adapter name are
         // used.
         adapterName = "Bellalin"
      } else {
         lineItemMeta = currentAd!!.lineItemMeta!!
         adapterName = hbAdapter.adapterName!!
         pubSdkNetworkId = hbAdapter.networkId!!
         adapterMeta = hbAdapter.adapterMeta
      }

      val adType = getAdType()
      val lineItemId = currentAd!!.lineItemId!!
      // adm holds Base64 text, and the decoded bytes become the adapter's ad data.
      val adData = String(Base64.decode(currentAd!!.adm, Base64.DEFAULT))

      // The token is null when the request, ext, tpnsdks, the network's entry or the token key is
      // absent.
      val token =
         adRequest?.ext?.tpnsdks?.optJSONObject(pubSdkNetworkId)?.optString(AdapterInitManager.BID_TOKEN_KEY, null)

      return AdapterAdConfiguration(
         context,
         adType,
         lineItemMeta,
         lineItemId,
         adapterName,
         adData,
         token,
         adRequest!!.adSize,
         adapterMeta,
      )
   }

   /**
    * Order: notify the listener, run the subclass hook, clear currentAd and stop SSWB, send the
    * no-fill tracker, then destroy the timer.
    */
   private fun handleAuctionTimeout() {
      listener.onAdRequestFailed(BellalinAdRequestStatus.AuctionTimeOut)
      onAuctionExpired()
      cancelAdapter()
      reportNoFill(BellalinAdRequestStatus.AuctionTimeOut)
      timer.destroy()
   }

   abstract fun isReady(): Boolean
   abstract fun releaseAd()
   abstract fun onAuctionExpired()
   abstract fun getRenderTimeout(adapter: BellalinBaseAdAdapter<*>): Long
   abstract fun getAdType(): AdType

   fun getAdapterConfiguration(): AdapterAdConfiguration? {
      // Null when there is no hbAdapterMap or it has no entry for the ad's network.
      val hbAdapter = mediationServerConfig.hbAdapterMap?.get(currentAd!!.networkId)
      // Example: s2s false with markup and a header-bidder adapter builds here, while s2s false
      // with no matching adapter falls through to the InvalidAdMarkup branch.
      if (isHeaderBidderAd(hbAdapter))
         return buildAdapterConfiguration(hbAdapter)
      if (hasS2sMarkup()) {
         return buildAdapterConfiguration(hbAdapter)
      } else {
         listener.onAdRequestFailed(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
         reportNoFill(BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
         // No adapter is passed, so this only stops SSWB and clears currentAd, and the status goes
         // unused.
         cancelAdapter(status = BellalinAdRequestStatus.AdapterAdRequestStatus.InvalidAdMarkup())
         return null
      }
   }


   fun reportNoFill(status: BellalinAdRequestStatus) {
      // A timeout's descriptor is the response's auctionTimeoutSource, empty when null; other
      // statuses use their message.
      val dropDescriptor = if (status == BellalinAdRequestStatus.AuctionTimeOut)
         bellalinAdResponse.auctionTimeoutSource ?: ""
      else
         status.message
      // The drop reason is the status class's simple name, e.g. "AuctionTimeOut".
      val dropReason = status::class.java.simpleName
      AdEventReporter.sendTracker(
         InternalAdapterInfo(
            loadLatency = loadLatency,
            renderLatency = (SystemClock.elapsedRealtime() - requestStartTime!!),
            noAdFillEventUrl = bellalinAdResponse.noAdFillEventUrl,
            dropReason = dropReason,
            dropDescriptor = dropDescriptor,
         ),
         AdTrackerType.TRACKER_AD_NO_FILL
      )
   }

   fun reportBidLoss() {
      val trackers = currentAd?.trackers
      // The tracker is sent only when currentAd's trackers hold an array under the bid-loss name;
      // a null currentAd sends nothing.
      if (trackers?.optJSONArray(AdTrackerType.TRACKER_BID_LOSS.getTrackerName()) != null) {
         AdEventReporter.sendTracker(
            InternalAdapterInfo(adTrackers = currentAd?.adTrackers),
            AdTrackerType.TRACKER_BID_LOSS
         )
      }
   }

    fun cancelAdapter(adapter: BellalinBaseAdAdapter<*>? = null, status: BellalinAdRequestStatus?= null) {
        if (adapter != null) {
         // A null status sets both drop fields to null.
         adapterStates[adapter]?.dropReason = status?.let { it::class.java.simpleName }
         adapterStates[adapter]?.dropDescriptor = status?.message

        AdEventReporter.sendTracker(
            adapterStates[adapter],
            AdTrackerType.TRACKER_BID_LOSS
         )
      }
      // SSWB is stopped and currentAd cleared whether or not an adapter is given.
      timer.stop(AdFlowStage.SSWB)
      currentAd = null
      if (adapter!=null)invalidateAdapter(adapter)
   }

   fun startRenderTimeout(adapter: BellalinBaseAdAdapter<*>) {
      // The callback cancels the adapter with RenderTimeout and only then notifies the listener.
      timer.start(AdFlowStage.SSWB, getRenderTimeout(adapter)) {
         cancelAdapter(adapter,BellalinAdRequestStatus.RenderTimeout )
         listener.onAdRequestFailed(BellalinAdRequestStatus.RenderTimeout)
      }
   }

   fun invalidateAdapter(adapter: BellalinBaseAdAdapter<*>) {
        adapter.invalidate()
    }

   fun startAuction() {
      // Stopping AUCTION here keeps handleAuctionTimeout from being triggered by that stage.
      timer.stop(AdFlowStage.AUCTION)
   }

   interface AdListener {
      fun onAdClicked(extras: HashMap<String, Any>)


      fun onAdRequestFailed(errorCode: BellalinAdRequestStatus)

      fun onAdImpression()

      fun onAdDisplayed()

      fun onAdDisplayFailed()

      fun onAdDismissed()

      fun onUserLeftApplication()
   }

   companion object {
      private val TAG: String = BaseAdManager::class.java.simpleName
   }
}
