/*
 * Lists the reasons an ad request can fail as one sealed hierarchy, so a when over it can cover
 * every case. Each object is a single shared instance. The AdapterAdRequestStatus classes are
 * built anew for each failure and, as plain classes, each instance is equal only to itself.
 * AdapterNotFound puts the adapter name into its message, while AdapterError uses the given text
 * unchanged.
 */
package ai.bellalin.ads

/**
 * Why an ad request failed; [message] is the text the logs and trackers carry.
 */
sealed class BellalinAdRequestStatus(val message: String) {
    object ConfigurationError : BellalinAdRequestStatus("The network is not configured for this request")
    object FetchTimeout : BellalinAdRequestStatus("The ad server did not answer in time")
    object InternalError : BellalinAdRequestStatus("Internal error")
    object MonetizationDisabled : BellalinAdRequestStatus("Monetization is disabled")
    object NoFill : BellalinAdRequestStatus("No ad is available")
    object AuctionNoFill : BellalinAdRequestStatus("No line item of the auction filled")
    object AuctionTimeOut : BellalinAdRequestStatus("The auction timed out")
    object RenderTimeout : BellalinAdRequestStatus("The ad did not render in time")
    object InvalidAdSize : BellalinAdRequestStatus("The ad size is not valid")

    /**
     * Failures an adapter reports for its own load.
     */
    sealed class AdapterAdRequestStatus(message: String) : BellalinAdRequestStatus(message) {
        class InvalidAdMarkup : AdapterAdRequestStatus("The ad markup is not valid")
        class AdapterNotFound(adapterName: String) : AdapterAdRequestStatus("Adapter $adapterName not found")
        class AdapterError(errorMessage: String) : AdapterAdRequestStatus(errorMessage)
        object LineItemTimeOut : AdapterAdRequestStatus("The line item timed out")
    }
}
