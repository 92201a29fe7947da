package ai.bellalin.common.utils.json

/**
 * Marks a class whose fields and no-argument constructor the JSON mapping reaches by reflection.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class KeepFieldsAndConstructors
