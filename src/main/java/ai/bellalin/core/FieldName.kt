package ai.bellalin.core

/**
 * A field by its name and the class that declares it.
 */
data class FieldName(val name: String, val owner: Class<*>)
