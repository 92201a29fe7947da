package ai.bellalin.core

import ai.bellalin.common.sdk.BaseBellalinInit.BellalinBuildType
import android.content.Context

/**
 * What the SDK knows of where it runs: its build type and, once initialization has started, the
 * application context.
 */
object SdkEnvironment {

    /**
     * Volatile, so a context set on one thread is seen by all others.
     */
    @Volatile
    var context: Context? = null
        private set

    fun init(context: Context) {
        // Holding the application context keeps no Activity alive; the given context is kept only
        // when it has none.
        this.context = context.applicationContext ?: context
    }

    /**
     * This build serves the rest of the world; a CN build differs only in its server hosts.
     */
    fun buildType(): BellalinBuildType = BellalinBuildType.ROW
}
