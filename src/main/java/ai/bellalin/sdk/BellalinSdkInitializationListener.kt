package ai.bellalin.sdk

/**
 * Told once when initialization ends: a null [error] means the SDK is ready.
 */
interface BellalinSdkInitializationListener {
    /**
     * SdkInitializer calls this on the main thread, once per initialize call.
     */
    fun onComplete(error: Error?)
}
