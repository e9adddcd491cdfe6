package rs.lib.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reading and writing values of JSON objects, with a default where a key is missing or of
 * another type.
 */
object JsonUtil {
    /**
     * Gives null only for a null object or a missing key.
     */
    fun getString(json: org.json.JSONObject?, key: String): String? = if (json != null && json.has(key)) json.getString(key) else null

    /**
     * A JSON null, an object or an array gives the default. Text of true or false is read, quoted
     * or not.
     */
    fun getBoolean(json: JsonObject?, key: String, default: Boolean) =
        (json?.get(key) as? JsonPrimitive)?.booleanOrNull ?: default

    /**
     * A number with a fraction, such as 12.5, or one outside the Long range gives the default.
     */
    fun getLong(json: JsonObject?, key: String, default: Long) =
        (json?.get(key) as? JsonPrimitive)?.longOrNull ?: default

    fun setLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    object Maps {
        /**
         * A changeable copy of the object's entries; an absent object gives an empty map.
         */
        fun toMutableMap(json: JsonObject?): MutableMap<String, JsonElement> = json?.toMutableMap() ?: LinkedHashMap()
    }
}
