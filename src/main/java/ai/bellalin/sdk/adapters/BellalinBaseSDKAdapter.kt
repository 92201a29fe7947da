/*
 * Contract for network SDK adapters. An adapter initialises at SDK start with a listener, or at ad
 * load with a nullable Error result. It can also fetch a bid token and report its SDK version.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus
import ai.bellalin.sdk.BellalinSdkInitializationListener

interface BellalinBaseSDKAdapter {

    fun initOnSDKInit(adapterSdkConfig: AdapterSdkConfiguration ,sdkListener: BellalinSdkInitializationListener)

    fun initOnAdLoad(adapterConfig: AdapterSdkConfiguration):Error?

    // Adapters without bidding support report a configuration error by default
    fun getBidRequest(config: AdapterSdkConfiguration, bidListener: BellalinBidListener) {
        bidListener.onBidFailed(BellalinAdRequestStatus.ConfigurationError)
    }

    fun getSDKVersion(): String
}
