package ai.bellalin.core

import ai.bellalin.ads.AdSize
import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Converts between dp and px on this device's screen.
 */
object AdSizeProvider {

    /**
     * This uses the system resources' density, not that of an activity's configuration.
     */
    private val density: Float get() = Resources.getSystem().displayMetrics.density

    /**
     * Rounds to the nearest px: 50 dp at density 2.625 is 131.25, giving 131 px.
     */
    fun dpToPx(dp: Int): Int = (dp * density).roundToInt()

    /**
     * 131 px at density 2.625 is 49.9, which rounds back to 50 dp.
     */
    fun pxToDp(px: Int): Int = (px / density).roundToInt()

    /**
     * The whole screen, in dp.
     */
    fun getScreenSize(): AdSize {
        val metrics = Resources.getSystem().displayMetrics
        return AdSize(pxToDp(metrics.widthPixels), pxToDp(metrics.heightPixels))
    }
}
