/*
 * Runs a priority-ordered ad auction in which several adapters load concurrently and the
 * earliest-listed adapter that loads wins. A SlidingWindow feeds items in batches of
 * mWindowBatchSize to processItem, which loads each adapter under its own timeout and then updates
 * a shared "winner-eligible" marker that starts at the first item. A loaded item wins only when
 * the marker is on it, and a failure at the marker moves the marker forward past failed items.
 * When the auction resolves, the callback given to startAuction receives the marker's item, and
 * reset tears everything down afterwards.
 */
package ai.bellalin.prime

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.LineItemTimeOut
import ai.bellalin.ads.core.protocol.BellalinAdResponse
import ai.bellalin.core.Broadcaster
import ai.bellalin.core.Logger
import ai.bellalin.sdk.adapters.AdapterAdConfiguration
import ai.bellalin.sdk.adapters.BellalinBaseAdAdapter
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class PosBidFlow<T>(
    val mListOfPBItems: ArrayList<PBItem<T>>,
    private val mWindowBatchSize: Int
) : SlidingWindow.ItemWorker<PosBidFlow.PBItem<T>> {

    private lateinit var slidingWindow: SlidingWindow<PBItem<T>>
    private var wonItem: PBItem<T>? = null
    /**
     * Construction throws IndexOutOfBoundsException on an empty list, so at least one item is
     * required.
     */
    private var winnerEligibleItem: PBItem<T>? = mListOfPBItems[0]
    private var auctionCallback: (suspend (item: PBItem<T>) -> Unit)? = null

    class PBItem<T>(
        val adapterConfig: AdapterAdConfiguration,
        val adapter: T,
        val pbTimeOut: Long,
        val loadAdapter: suspend (
            adapterConfig: AdapterAdConfiguration,
            adapter: T
        ) -> Boolean,
        val mAdapterMap: Map<BellalinBaseAdAdapter<*>, InternalAdapterInfo>
    ) {
        /**
         * Equality and hash use only the adapter, so indexOf on the list finds the first item
         * wrapping the same adapter, whatever its config or timeout.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other?.javaClass != javaClass) {
                return false
            }
            other as PBItem<*>

            if (adapter != other.adapter) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return adapter.hashCode()
        }
    }

    /**
     * Running on the main dispatcher keeps reads and writes of the marker and adapter states on
     * one thread, though items still interleave at suspension points. A true result tells the
     * window to keep going, and false stops it.
     */
    private suspend fun process(item: PBItem<T>): Boolean = withContext(Dispatchers.Main.immediate) {
        log("ProcessItem =====")

        val adapterInfo = item.mAdapterMap[item.adapter as BellalinBaseAdAdapter<*>]
        // A state already recorded means another path has handled this adapter, so the item is
        // skipped but processing continues.
        if (adapterInfo?.adapterState != null) {
            Logger.log(TAG, "Adapter is in an inconsistent state, therefore skipping it.")
            return@withContext true
        }

        var loadResult: Boolean? = null
        // The block yields the adapter's recorded state after loading, so null means either the
        // timeout fired or the map held no state, and both are treated as a timeout below.
        val loadState = withTimeoutOrNull(item.pbTimeOut) {
            Logger.log(TAG, "Loading the adapter - ${item.adapter}")
            loadResult = item.loadAdapter(item.adapterConfig, item.adapter)
            return@withTimeoutOrNull item.mAdapterMap[item.adapter]?.adapterState
        }
        reportLoadResult(loadResult, item)

        // reset() empties the list, so an empty list here means the auction was torn down while
        // this load was suspended, and no result should be computed.
        if (mListOfPBItems.isEmpty()) {
            //In case the processItem was cancelled due to the auction Timeout.
            log("Processing cancelled elsewhere probably due to auctionTimeOut.")
            return@withContext true
        }

        // A timed-out adapter is marked FAILED with the line-item timeout error so that
        // moveWinnerEligibleMarker can skip it like any other failure.
        if (loadState == null) {
            item.mAdapterMap[item.adapter]?.adapterState = LoadState.FAILED
            item.mAdapterMap[item.adapter]?.errorCode = LineItemTimeOut
            item.mAdapterMap[item.adapter]?.dropReason = LineItemTimeOut::class.java.simpleName
            item.mAdapterMap[item.adapter]?.dropDescriptor = LineItemTimeOut.message
            AdEventReporter.sendTracker(item.mAdapterMap[item.adapter], BellalinAdResponse.AdTrackerType.TRACKER_NETWORK_NO_FILL)
        }

        computeResult(item.mAdapterMap[item.adapter]?.adapterState!!, item)
    }


    /**
     * Only the line-item config and the outcome event are passed, so each broadcast carries an
     * adapter_load extra when the config is a JSONObject, plus an adapter_status extra.
     */
    private fun reportLoadResult(loadStatus: Boolean?, item: PBItem<T>) {
        when {
            loadStatus == true -> {
                sendBroadcast(Broadcaster.Action.ADAPTER_LOAD, item.adapterConfig.mLineItemConfig, Broadcaster.Event.LOAD_SUCCESS)
                log("load success returned - ${item.adapter}")
            }
            loadStatus == false -> {
                sendBroadcast(Broadcaster.Action.ADAPTER_LOAD, item.adapterConfig.mLineItemConfig, Broadcaster.Event.LOAD_FAILURE)
                log("load failure returned")
            }
            loadStatus == null -> {
                sendBroadcast(Broadcaster.Action.ADAPTER_LOAD, item.adapterConfig.mLineItemConfig, Broadcaster.Event.LOAD_TIMEOUT)
                log("load timed out")
            }
        }
    }

    /**
     * Computes the auction. A result of [true] means the
     * processing has to continue and if the result is [false], the processing has to be stopped
     */
    private suspend fun computeResult(result: LoadState, item: PBItem<T>): Boolean {
        // Example: items A, B and C with the marker on A. B loads first and is not at the marker,
        // so it returns true. A then fails, and the marker moves to B, which is LOADED, so B is
        // passed to the callback and false is returned.
        when (result) {
            LoadState.LOADED -> {
                log("computing result for Success- ${item.adapter}")
                if (mListOfPBItems.indexOf(winnerEligibleItem) != mListOfPBItems.indexOf(item)) {
                    Logger.log(
                        TAG,
                        "Compute result(Success)- Auction Not Won - ${item.adapter}"
                    )
                    return true
                }
                log("computing result for Success index - ${mListOfPBItems.indexOf(item)}")
                log("Compute Result for Success- Auction Won - ${item.adapter}")
                wonItem = item
                notifyAuctionCallback()
                return false
            }

            LoadState.FAILED -> {
                log("computing result for failure- ${item.adapter}")
                // Thanks to short-circuiting, the marker only moves when the failed item is the
                // one it currently points at.
                if ((mListOfPBItems.indexOf(winnerEligibleItem) != mListOfPBItems.indexOf(item) ||
                        !moveWinnerEligibleMarker())
                ) {
                    log("computing result(failure)- Auction Not Won -  ${item.adapter}")
                    log("winnerEligibleMarker is At - ${mListOfPBItems.indexOf(winnerEligibleItem)}")
                    return true
                }
                //Move the winnerEligibleMarker and check if it is loaded.
                log("computing result(failure)- Auction Complete - ${winnerEligibleItem?.adapter}")
                notifyAuctionCallback()
                return false
            }

            else -> return true
        }
    }

    /**
     * This function checks if the [winnerEligibleItem] is in the loaded state.
     * If it is then it is loaded.
     * If the previous item has failed, it considers the next following lines if any..
     * This goes on until the [winnerEligibleItem] reaches the tail of the list.
     *
     */
    private fun moveWinnerEligibleMarker(): Boolean {
        // The marker is advanced in place, so even a false result leaves it on the first item that
        // is still loading or has no state.
        log("move winnerEligibleMarker")
        var index = mListOfPBItems.indexOf(winnerEligibleItem)
        log("WEM Index - $index")
        while (true) {
            index++
            if (index < mListOfPBItems.size) {
                log("Index Incremented $index")
                winnerEligibleItem = mListOfPBItems[index]
                // A null state means the adapter has not been processed yet, so the winner cannot
                // be decided until it is.
                when (mListOfPBItems[index].mAdapterMap[mListOfPBItems[index].adapter as BellalinBaseAdAdapter<*>]?.adapterState) {
                    LoadState.LOADED -> {
                        log("Return as the Auction is Won- ${mListOfPBItems[index].adapter}")
                        return true
                    }
                    LoadState.FAILED -> {
                        log("Slide through as this item has failed - ${mListOfPBItems[index].adapter}") // Continue
                    }
                    LoadState.LOADING -> {
                        log("Return as this item is in loading state - ${mListOfPBItems[index].adapter}")
                        return false
                    }
                    null -> {
                        log("Return as this item is not loaded- ${mListOfPBItems[index].adapter}")
                        return false
                    }
                }
            } else {
                break
            }
        }
        // Running off the end leaves the marker on the last item, which has failed, so the
        // callback then receives a failed item and must check its state.
        return true
    }

    /**
     * The callback ends the auction, and with it the window's coroutine that calls it, so it runs
     * non-cancellable: a fallback load it starts is not cancelled by that teardown.
     */
    private suspend fun notifyAuctionCallback() {
        val callback = auctionCallback ?: return
        // Nothing is delivered when the marker is null after a reset or the adapter is null.
        winnerEligibleItem?.also { item ->
            item.adapter?.let {
                withContext(NonCancellable) { callback.invoke(item) }
            }
        }
    }

    /**
     * Start the auction from the items that have been initialised
     */
    suspend fun startAuction(auctionCallback: suspend (item: PBItem<T>) -> Unit) {
        // The window and callback must be set before sliding, because processItem may call
        // notifyAuctionCallback as soon as the first load completes.
        slidingWindow = SlidingWindow(this, mListOfPBItems)
        this.auctionCallback = auctionCallback
        slidingWindow.slide(mWindowBatchSize)
    }

    override suspend fun processItem(item: PBItem<T>): Boolean {
        return process(item)
    }

    fun log(msg: String) = Logger.log("PosBidFlow", msg)

    /**
     * Must follow startAuction; slidingWindow is lateinit and cancel() throws otherwise.
     */
    fun reset() {
        // Cancellation comes first so that in-flight loads stop, and any that resume see the
        // emptied list and return early.
        slidingWindow.cancel()
        wonItem = null
        winnerEligibleItem = null
        auctionCallback = null
        mListOfPBItems.clear()
    }

    companion object {

        private val TAG = PosBidFlow::class.java.simpleName
    }

    private fun sendBroadcast(
        action: Broadcaster.Action,
        vararg values: Any?
    ) {
        val intent = Intent(action.toString())
        for (value in values) {
            // Each value is matched by type or event, and values matching no branch add no extra.
            if (value == Broadcaster.Event.AUCTION_COMPLETE) {
                intent.putExtra("auction_complete", value.toString())
            } else if (value == Broadcaster.Event.SHARED || value == Broadcaster.Event.NOT_SHARED) {
                intent.putExtra("shared_status", value.toString())
            } else if (value is JSONObject) {
                intent.putExtra("adapter_load", value.toString())
            } else if (value == Broadcaster.Event.LOAD_SUCCESS || value == Broadcaster.Event.LOAD_FAILURE || value == Broadcaster.Event.LOAD_TIMEOUT) {
                intent.putExtra("adapter_status", value.toString())
            }
            log("Intent extras are - ${intent.extras}")
        }
        Broadcaster.send(intent)
    }
}
