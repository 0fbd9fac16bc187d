// Stand-in for the JavaSteam library's types: async jobs, KeyValue trees and Steam IDs.
package `in`.dragonbra.javasteam.types

class AsyncJobSingle<T>(private val result: T) {
    suspend fun await(): T = result
}

class AsyncJobMultiple<T>(private val results: List<T>) {
    class ResultSet<T>(val results: List<T>)

    suspend fun await() = ResultSet(results)
}

/** A missing child reads as an empty KeyValue with no name and no value. */
class KeyValue(val name: String? = null, val value: String? = null, val children: List<KeyValue> = emptyList()) {
    operator fun get(key: String) = children.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: KeyValue()

    fun asInteger() = value?.toIntOrNull() ?: 0

    fun asLong(default: Long = 0L) = value?.toLongOrNull() ?: default

    fun asUnsignedLong() = value?.toULongOrNull() ?: 0uL
}

class SteamID(val accountID: Long) {
    /** Individual accounts in the public universe. */
    fun convertToUInt64() = 0x0110000100000000L or accountID
}
