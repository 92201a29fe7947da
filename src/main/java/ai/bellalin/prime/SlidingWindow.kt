package ai.bellalin.prime

import ai.bellalin.core.Logger
import java.util.ArrayList
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SlidingWindow<X>(private val worker: ItemWorker<X>, private val items: ArrayList<X>) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var index = 0

    companion object {
        private val TAG = SlidingWindow::class.java.simpleName
    }

    /**
     * Runs on the main thread so the index read and increment never race between worker
     * coroutines; each call takes exactly one item and launches its worker on the background
     * scope.
     */
    private suspend fun processNext() {
        withContext(Dispatchers.Main.immediate) {
            if (index < items.size) {
                val item = items[index++]
                scope.launch {
                    // When the worker returns true the next item is pulled, so one finished item
                    // starts one more and the number of items in flight stays the same.
                    val slideWindow = worker.processItem(item)
                    if (slideWindow) {
                        log("slideWindow")
                        processNext()
                    } else {
                        log("stopSliding")
                        // A single false cancels the whole scope, so items still being processed
                        // by other coroutines are cancelled too.
                        stop()
                    }
                }
            } else {
                Logger.log(TAG, "No items left to process, waiting for the PB Auction logic to complete")
            }
        }
    }

    private fun stop() {
        cancel()
    }

    /** @param noOfItems is the number of items to start processing from the current index of the list.
     * It is capped at the number of items that are left, so once every item has been taken
     * no further processing is started.
     * */
    suspend fun slide(noOfItems: Int) {
        withContext(Dispatchers.Main.immediate) {
            // Capped at the remaining items; with 5 items, index 3 and noOfItems 4, only 2 items
            // are started. A negative request gives a negative count and repeat does nothing.
            val itemCount = min(noOfItems, items.size - index)
            log("items to be slided as input and in the list- $noOfItems and ${items.size}")
            log("index of the slidewindow - $index")
            log("no of Items to be slided- $itemCount")
            repeat(itemCount) {
                processNext()
            }
        }
    }

    /** Cancels the underlying CoroutineScope and all of its coroutines. */
    fun cancel() {
        log("Cancelling slidingWindow flow")
        scope.cancel()
    }

    interface ItemWorker<X> {
        suspend fun processItem(item: X): Boolean
    }

    fun log(msg: String) {
        Logger.log(TAG, msg)
    }
}
