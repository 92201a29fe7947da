/*
 * Adds expand and collapse to view-based ads: a rendered ad goes to expanded on EVENT_AD_EXPAND
 * and back on EVENT_AD_COLLAPSE.
 */
package ai.bellalin.prime

import ai.bellalin.core.StateMachine
import android.view.View

abstract class ExpandableAdRenderer<T> : AdManager<T>() {
    public interface ExpandCallback : BaseAdManager.AdListener {
        // ad expand
        fun onExpand()

        // the post-bid auction has a loaded winner
        fun onAdLoadComplete()
    }

    abstract val adView: View?

    override fun initStateMachine(finiteStateMachine: StateMachine<AdState, AdEvent>) {
        // Base transitions are registered first, and these two only add moves out of and back into
        // STATE_RENDERED.
        super.initStateMachine(finiteStateMachine)

        finiteStateMachine.addTransition(
            AdState.STATE_RENDERED,
            AdEvent.EVENT_AD_EXPAND,
            AdState.STATE_EXPANDED
        )

        finiteStateMachine.addTransition(
            AdState.STATE_EXPANDED,
            AdEvent.EVENT_AD_COLLAPSE,
            AdState.STATE_RENDERED
        )
    }
}
