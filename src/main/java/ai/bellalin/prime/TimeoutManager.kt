/*
 * Keeps at most one pending timer per AdFlowStage. start launches a delayed job on a
 * Default-dispatcher scope, runs the block on the main thread when the delay ends, and then drops
 * that stage's map entry. stop cancels and removes one stage's timer, while destroy cancels the
 * whole scope and clears the map, after which no timer fires.
 */
package ai.bellalin.prime

import ai.bellalin.core.Logger
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

class TimeoutManager {

    @VisibleForTesting
    val timeouts: MutableMap<AdFlowStage, Job> = Collections.synchronizedMap(mutableMapOf())
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    /**
     * Starting the same stage again cancels its earlier job, so only the latest timer can fire.
     */
    fun <T> start(timeoutScenario: AdFlowStage, delayInMillis: Long, block: suspend () -> T) {
        Logger.log(TimeoutLogTag.TAG, "Start timer $timeoutScenario in ${Thread.currentThread().name}")
        val job = scope.launch {
            delay(delayInMillis)
            withContext(Dispatchers.Main.immediate) {
                Logger.log(TimeoutLogTag.TAG, "Timer timed out for $timeoutScenario")
                block()
            }
            // The entry is removed only after block returns, so while block runs the stage still
            // maps to this job.
            timeouts.remove(timeoutScenario)
        }
        timeouts.put(timeoutScenario, job)?.cancel()
    }

    fun stop(timeoutScenario: AdFlowStage) {
        Logger.log(TimeoutLogTag.TAG, "Stop timer $timeoutScenario in ${Thread.currentThread().name}")
        if (timeouts.contains(timeoutScenario)) {
            timeouts.remove(timeoutScenario)?.cancel()
        }
    }

    fun destroy() {
        Logger.log(TimeoutLogTag.TAG, "Destroying timeout manager")
        scope.cancel()
        timeouts.clear()
    }
}
