package ai.bellalin.common.utils.json

/**
 * A field that the JSON mapping neither reads nor writes.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class IgnoreField
