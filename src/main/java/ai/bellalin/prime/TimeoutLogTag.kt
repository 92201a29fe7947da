/*
 * Holds one shared log tag, TimeoutManager's simple class name.
 */
package ai.bellalin.prime

internal object TimeoutLogTag {
    val TAG = TimeoutManager::class.java.simpleName
}
