package ai.bellalin.common.core.protocol

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

/**
 * What every ad response carries: the id the ad server gave the request.
 */
@KeepFieldsAndConstructors
open class AdResponse {
    /**
     * A response without this key leaves it null.
     */
    var requestId: String? = null
}
