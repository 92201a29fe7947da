/*
 * Converts config objects to and from JSON by reflection. serialize walks an object's fields
 * through toJsonObject and toJsonValue, recursing into nested objects and lists. parse builds the
 * object with its no-argument constructor and fills each field the JSON names through
 * fromJsonValue. The only state is this instance's map of list serializers, so every list field
 * must be registered with addField before parse reaches it. Both entry points catch any exception,
 * log it and return null instead of a partial result.
 */
package ai.bellalin.core

import ai.bellalin.common.utils.json.IgnoreField
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Maps objects to JSON and back by reflection over their fields, those of superclasses included.
 * JSONObject and JSONArray fields are kept as they are, other objects become nested JSON objects,
 * and list fields go through the [ListFieldSerializer] registered for them. Fields marked
 * [IgnoreField] are skipped, and a key that the JSON lacks leaves the field's default.
 */
class ConfigSerializer<T : Any> {

    /**
     * Looked up with a FieldName made from the field's name and its declaring class.
     */
    private val listFields = HashMap<FieldName, ListFieldSerializer<*>>()

    /**
     * Returns this so registrations can be chained. A later registration for the same key replaces
     * the earlier one.
     */
    fun addField(fieldName: FieldName, serializer: ListFieldSerializer<*>): ConfigSerializer<T> {
        listFields[fieldName] = serializer
        return this
    }

    fun serialize(obj: T): JSONObject? {
        return try {
            toJsonObject(obj)
        } catch (e: Exception) {
            Logger.error(TAG, "Could not serialize ${obj.javaClass.simpleName}", e)
            null
        }
    }

    /**
     * The object that [json] describes, or null when it does not fit [clazz].
     */
    fun parse(json: JSONObject, clazz: Class<T>): T? {
        return try {
            fromJsonObject(json, clazz)
        } catch (e: Exception) {
            Logger.error(TAG, "Could not parse ${clazz.simpleName}", e)
            null
        }
    }

    /**
     * Subclass fields come first, then each superclass's, up to but not including Object. Static
     * fields, synthetic fields and fields marked IgnoreField are all dropped, so for any Config
     * the configType field never reaches the JSON.
     */
    private fun fieldsOf(clazz: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            current.declaredFields.filterTo(fields) {
                !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.isAnnotationPresent(IgnoreField::class.java)
            }
            current = current.superclass
        }
        fields.forEach { it.isAccessible = true }
        return fields
    }

    private fun toJsonObject(obj: Any): JSONObject {
        val json = JSONObject()
        for (field in fieldsOf(obj.javaClass)) {
            // A null field writes no key, so parsing that JSON later leaves the field at its
            // constructor default.
            val value = field.get(obj) ?: continue
            json.put(field.name, toJsonValue(value))
        }
        return json
    }

    /**
     * List elements that are null become JSONObject.NULL. Any value not matched by the first two
     * branches is written as a nested object of its own fields.
     */
    private fun toJsonValue(value: Any): Any = when (value) {
        is String, is Number, is Boolean, is JSONObject, is JSONArray -> value
        is List<*> -> JSONArray().also { array -> value.forEach { array.put(if (it == null) JSONObject.NULL else toJsonValue(it)) } }
        else -> toJsonObject(value)
    }

    private fun <O : Any> fromJsonObject(json: JSONObject, clazz: Class<O>): O {
        // A class without a no-argument constructor throws here, and parse turns that into null.
        val constructor = clazz.getDeclaredConstructor()
        constructor.isAccessible = true
        val obj = constructor.newInstance()
        for (field in fieldsOf(clazz)) {
            if (!json.has(field.name)) continue
            val raw = json.get(field.name)
            // A JSON null clears a reference field, but a primitive field keeps its default.
            if (raw == JSONObject.NULL) {
                if (!field.type.isPrimitive) field.set(obj, null)
                continue
            }
            field.set(obj, fromJsonValue(raw, field.type, FieldName(field.name, field.declaringClass)))
        }
        return obj
    }

    /**
     * Numbers are converted by value, so 10.7 read into an Int field becomes 10, and a String
     * field takes any raw value as text, so 5 becomes "5". A value of the wrong kind, such as text
     * for an Int, throws ClassCastException, which parse catches.
     */
    private fun fromJsonValue(raw: Any, type: Class<*>, fieldName: FieldName?): Any? = when {
        type == String::class.java -> raw.toString()
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (raw as Number).toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (raw as Number).toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (raw as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (raw as Number).toFloat()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> raw as Boolean
        type == JSONObject::class.java || type == JSONArray::class.java -> raw
        List::class.java.isAssignableFrom(type) -> fromJsonArray(raw as JSONArray, fieldName)
        else -> fromJsonObject(raw as JSONObject, type)
    }

    /**
     * Elements are converted with the serializer's elementClass and a null FieldName, so a list
     * nested in a list finds no serializer and the parse fails.
     */
    private fun fromJsonArray(array: JSONArray, fieldName: FieldName?): List<Any?> {
        val serializer = listFields[fieldName]
            ?: throw IllegalArgumentException("No list serializer registered for $fieldName")
        @Suppress("UNCHECKED_CAST")
        val list = serializer.supplier.get() as MutableList<Any?>
        for (i in 0 until array.length()) {
            val item = array.get(i)
            list.add(if (item == JSONObject.NULL) null else fromJsonValue(item, serializer.elementClass, null))
        }
        return list
    }

    companion object {
        private val TAG = ConfigSerializer::class.java.simpleName
    }
}
