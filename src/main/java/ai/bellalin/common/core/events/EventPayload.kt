/*
 * Carries one event record (line item id, numeric event id and timestamp) and turns it into JSON.
 */
package ai.bellalin.common.core.events

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.ConfigSerializer

import androidx.annotation.VisibleForTesting

import org.json.JSONObject

@KeepFieldsAndConstructors
class EventPayload(
    var lineItemId: String,
    var eventId: Int,
    var ts: Long
) {
    companion object PayloadCompanion {
        /**
         * Each call builds a fresh ConfigSerializer, so every toJson call creates its own
         * converter.
         */
        fun newConverter(): ConfigSerializer<EventPayload> = ConfigSerializer()

        @VisibleForTesting
        @JvmStatic
        fun noOpForTesting() {}
    }

    /**
     * helper to json serialize this object.
     */
    fun toJson(): JSONObject? = newConverter().serialize(this)
}
