/*
 * Generic contract for ad adapters: load takes a configuration and a typed listener, and
 * invalidate clears the stored listener and error code.
 */
package ai.bellalin.sdk.adapters

import ai.bellalin.ads.BellalinAdRequestStatus

interface BellalinBaseAdAdapter<T : BellalinBaseAdapterListener> {

    var adapterListener: T?

    var errorCode: BellalinAdRequestStatus?

    fun load(adapterConfig: AdapterAdConfiguration, listener: T)

    fun invalidate() {
        errorCode = null
        adapterListener = null
    }

}
