package ai.bellalin.core

import ai.bellalin.ads.BellalinAdRequestStatus

/**
 * An ad fetch that failed; [requestStatus] says why.
 */
class AdFetchException(private val status: BellalinAdRequestStatus) : Exception(status.message) {
    /**
     * The exception's message is the status's message, so logs and the status agree.
     */
    fun requestStatus(): BellalinAdRequestStatus = status
}
