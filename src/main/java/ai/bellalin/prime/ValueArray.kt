/*
 * Copies the given values into an array and compares by content, so two instances built from equal
 * values in the same order are equal and hash alike, usable as map or set keys.
 */
package ai.bellalin.prime

internal class ValueArray(vararg data: Any) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other?.javaClass != ValueArray::class.java) {
            return false
        }
        val otherArray = (other as ValueArray)
        return values.contentEquals(otherArray.values)
    }

    fun containsValue(data: Any): Boolean {
        for (value in values) {
            if (value == data) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return values.contentHashCode()
    }

    var values: Array<Any> = Array(data.size) { data[it] }

}
