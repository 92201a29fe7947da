package ai.bellalin.core

import android.app.Application
import android.content.Context

/**
 * When the application context is not an Application, nothing is registered and the callbacks
 * never fire.
 */
object ActivityLifecycleHelper {
    /**
     * Registers on the application that the context belongs to.
     */
    fun registerCallbacks(context: Context, callbacks: Application.ActivityLifecycleCallbacks) {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(callbacks)
    }
}
