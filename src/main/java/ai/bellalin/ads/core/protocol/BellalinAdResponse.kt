/*
 * Models an ad server response. createParser registers a list serializer for the "ads" JSON field,
 * with EmptyAdsListProvider supplying a fresh empty list. isValid checks the response-level fields
 * first and then every Ads entry. Each Ads entry keeps its raw trackers JSON and turns it into a
 * map from tracker type to string list on the first read of adTrackers, caching the result behind
 * adTrackerSet. The enums hold the tracker JSON keys and the macro tokens.
 */
package ai.bellalin.ads.core.protocol

import ai.bellalin.common.core.protocol.AdResponse
import ai.bellalin.common.utils.json.IgnoreField
import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigSerializer
import ai.bellalin.core.FieldName
import ai.bellalin.core.ListFieldSerializer
import ai.bellalin.core.ValueSupplier

import android.text.TextUtils

import org.json.JSONArray
import org.json.JSONObject

@KeepFieldsAndConstructors
class BellalinAdResponse : AdResponse() {

    companion object {

        fun createParser(): ConfigSerializer<BellalinAdResponse> {
            return ConfigSerializer<BellalinAdResponse>()
                .addField(
                    FieldName("ads", BellalinAdResponse::class.java),
                    ListFieldSerializer(
                        EmptyAdsListProvider(),
                        Ads::class.java
                    )
                )
        }

        /**
         * These latencies live in the companion, so every response shares them rather than holding
         * its own.
         */
        var loadLatency: Long? = null
        var auctionLatency: Long? = null

        class EmptyAdsListProvider : ValueSupplier<List<Ads>> {
            override fun get(): MutableList<Ads> {
                return ArrayList()
            }
        }
    }

    var ads: List<Ads> = ArrayList()
    var refreshConfig: Boolean? = null
    var noAdFillEventUrl: String? = null
    var rewardedVideo: Boolean? = null
    var rewards: JSONObject? = null
    var auctionTimeout: Long? = null
    var auctionTimeoutSource: String? = null

    fun isValid(): Boolean {
        // The response is rejected if requestId is null or empty, if any of these fields is null,
        // or if auctionTimeout is negative; a timeout of 0 passes, and an empty ads list passes
        // too.
        if (TextUtils.isEmpty(requestId) || refreshConfig == null || noAdFillEventUrl == null || auctionTimeout == null || auctionTimeout!! < 0 || auctionTimeoutSource == null) {
            return false
        }
        for (item in ads) {
            if (!item.isValid()) {
                return false
            }
        }
        return true
    }

    enum class AdTrackerType(private val trackerName: String) {
        TRACKER_NETWORK_LOAD("networkLoad"),
        TRACKER_NETWORK_FILL("networkFill"),
        TRACKER_NETWORK_NO_FILL("networkNoFill"),
        TRACKER_AD_FILL("adFill"),
        TRACKER_AD_NO_FILL("noAdFillEventUrl"),
        TRACKER_BID_LOSS("bidLoss"),
        TRACKER_IMPRESSION("impression"),
        TRACKER_CLICK("click");

        fun getTrackerName(): String {
            return trackerName
        }

    }

    /**
     * Each macro name begins with a literal dollar sign; the backslash keeps Kotlin from treating
     * it as a string template.
     */
    enum class MacroType(private val macroName: String) {
        NETWORK_LATENCY("\$NETWORK_LATENCY"),
        AUCTION_LATENCY("\$AUCTION_LATENCY"),
        LOAD_LATENCY("\$LOAD_LATENCY"),
        RENDER_LATENCY("\$RENDER_LATENCY"),
        DROP_REASON("\$DROP_REASON"),
        DROP_DESCRIPTOR("\$DROP_DESCRIPTOR"),
        CREATIVE_ID("\$CR_ID"),
        IMPRESSION("\$IMP");

        fun getMacroName(): String {
            return macroName
        }
    }

    @KeepFieldsAndConstructors
    class Ads {
        // Built from trackers on first access
        @IgnoreField
        var adTrackers: Map<AdTrackerType, List<String>> = emptyMap()
            get() {
                // The map is built once from whatever trackers holds at that moment; later changes
                // to trackers are ignored unless adTrackerSet goes back to false.
                if (!adTrackerSet) {
                    field = constructAdTrackerMap(trackers)
                    adTrackerSet = true
                }
                return field
            }

        @IgnoreField
        var adTrackerSet = false

        var lineItemId: String? = null
        var trackers: JSONObject = JSONObject()
        var adm: String? = null
        var s2s = false
        var networkId: String? = null
        var lineItemMeta: JSONObject? = JSONObject()
        var timeout: Long? = null

        private fun constructAdTrackerMap(value: JSONObject): Map<AdTrackerType, List<String>> {
            val map: MutableMap<AdTrackerType, List<String>> =
                HashMap()
            val trackerTypes: Array<AdTrackerType> = AdTrackerType.values()
            for (trackerType in trackerTypes) {
                val trackerList: MutableList<String> = mutableListOf()
                // A missing or non-array key leaves that type out of the map, while an empty array
                // maps to an empty list. For example, {"click":[]} yields only TRACKER_CLICK
                // mapped to [].
                val trackers: JSONArray? = value.optJSONArray(trackerType.getTrackerName())
                trackers?.let {
                    for (i in 0 until it.length()) {
                        trackerList.add(it.getString(i))
                    }
                    if (trackerList.isEmpty()) {
                        map[trackerType] = emptyList()
                    } else {
                        map[trackerType] = trackerList
                    }
                }

            }
            return map
        }

        fun isValid(): Boolean {
            // Server-to-server ads need a non-empty adm. Other ads need a non-null lineItemId or a
            // non-empty networkId, so an empty lineItemId string still passes.
            if (s2s) {
                return !TextUtils.isEmpty(adm)
            }

            return lineItemId != null || !networkId.isNullOrEmpty()
        }
    }
}
