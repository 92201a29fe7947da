/*
 * Holds what native and splash adapters receive to build an ad view: the context, an optional
 * parent, the parent width and convertView.
 */
package ai.bellalin.sdk.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

data class AdViewConfiguration(val context: Context,
                          val parentView: ViewGroup?,
                          val parentViewWidth: Int?,
                          val convertView: View?)
