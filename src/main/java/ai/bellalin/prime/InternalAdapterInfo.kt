/*
 * Carries per-adapter status for an ad load, covering bidding flags, load state, error, latency
 * timings, drop details and tracker URLs grouped by tracker type.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.ads.core.protocol.BellalinAdResponse.AdTrackerType

/**
 * Every field has a default, so an instance can start empty and be filled through its var fields;
 * the trackers and the creative and impression identifiers are val, so they are fixed at
 * construction.
 */
data class InternalAdapterInfo(
    var isHbAdapter: Boolean = false,
    var isS2SAd: Boolean = false,
    var adapterState: LoadState? = null,
    val adTrackers: Map<AdTrackerType, List<String>>? = null,
    var errorCode: BellalinAdRequestStatus? = null,
    var networkLatency: Long? = null,
    var loadLatency: Long? = null,
    var renderLatency: Long? = null,
    var auctionLatency: Long? = null,
    var noAdFillEventUrl: String? = null,
    var dropReason: String? = null,
    var dropDescriptor: String? = null,
    val creativeId: String? = null,
    val impressionId: String? = null,
)
