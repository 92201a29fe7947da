/*
 * Holds retry bookkeeping for one ad: last attempt time, pending attempts and the retry interval.
 */
package ai.bellalin.prime

class AdRetryState (
    val crid: String,
    var url: String = "",
    /**
     * Timestamp of the last attempted ad retry
     */
    var lastAttemptedTime: Long,
    var pendingAttempts: Int,
    var retryInterval: Int) {

    /**
     * Identity rests on crid and url only, so timing and attempt counts can change without
     * altering equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AdRetryState
        if (crid != other.crid) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        var hash = crid.hashCode()
        hash = 31 * hash + url.hashCode()
        return hash
    }
}
