package ai.bellalin.common.core.events

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors
import ai.bellalin.core.JsonConverter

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
         * A new converter is built on every call, unlike RenderConfig which shares one instance.
         */
        fun newConverter(): JsonConverter<EventPayload> = JsonConverter()

        @VisibleForTesting
        @JvmStatic
        fun noOpForTesting() {}
    }

    /**
     * helper to json serialize this object.
     */
    fun toJson(): JSONObject? = newConverter().toJson(this)
}
