/*
 * Carries an optional convert view, an optional parent view group and a parent width, and can only
 * be built through the chained Builder because the constructor is private.
 */
package ai.bellalin.ads

import android.view.View
import android.view.ViewGroup

class BellalinNativeAdViewConfiguration private constructor(
    val convertView: View?,
    val parentView: ViewGroup?,
    val parentViewWidth: Int
) {

    class Builder {
        private var convertView: View? = null
        private var parentView: ViewGroup? = null
        /**
         * Int.MIN_VALUE marks a width that was never set, and build() passes it through unchanged,
         * just as it passes unset views through as null.
         */
        private var parentViewWidth: Int = Int.MIN_VALUE

        fun setConvertView(convertView: View): Builder {
            this.convertView = convertView
            return this
        }

        fun setParentView(parentView: ViewGroup): Builder {
            this.parentView = parentView
            return this
        }

        fun setParentViewWdith(width: Int): Builder {
            this.parentViewWidth = width
            return this
        }

        fun build(): BellalinNativeAdViewConfiguration {
            return BellalinNativeAdViewConfiguration(
                convertView = convertView,
                parentView = parentView,
                parentViewWidth = parentViewWidth
            )
        }
    }

}
