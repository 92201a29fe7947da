package ai.bellalin.core

import android.os.Build
import org.json.JSONObject

/**
 * Names and versions of an SDK product. [mediationVersion] is "<prefix>-<sdk version>", the prefix
 * being its first two dash-separated parts, e.g. "p-a-1.0.0-beta2".
 */
open class SdkMetadata(val productType: String, val mediationVersion: String) {

    val sdkName: String get() = productType

    /**
     * limit = 3 keeps later dashes inside the version: "p-a-1.0.0-beta2" gives "1.0.0-beta2".
     */
    val sdkVersion: String get() = mediationVersion.split("-", limit = 3).last()

    /**
     * For the same example this is "p-a".
     */
    val versionPrefix: String get() = mediationVersion.removeSuffix("-$sdkVersion")

    /**
     * The SDK part of an ad request.
     */
    fun sdkMetadata(): JSONObject = JSONObject()
        .put("name", sdkName)
        .put("version", sdkVersion)
        .put("mediationVersion", mediationVersion)
        .put("os", "android")
        .put("osVersion", Build.VERSION.SDK_INT)
}
