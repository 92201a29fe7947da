package ai.bellalin.core

import org.json.JSONObject

object JsonUtils {
    /**
     * The map as a JSON object; a null map gives an empty object.
     */
    fun toJson(map: Map<String, String>?): JSONObject {
        val json = JSONObject()
        // Map keys are unique, so no put overwrites an earlier entry.
        map?.forEach { (key, value) -> json.put(key, value) }
        return json
    }
}
