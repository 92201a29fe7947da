package ai.bellalin.core

/**
 * Version information that an SDK product gives about itself.
 */
abstract class BaseInfo {
    abstract fun getBasePrimeSdkInfo(): BaseInfo

    abstract fun getVersionString(): String
}
