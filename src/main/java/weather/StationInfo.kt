package weather

/**
 * A weather station; its short name is a code such as "EGLL", when it has one.
 */
class StationInfo(val id: String, val name: String, private val shortName: String?) {
    /**
     * Null when the station has no code. id and name are always given.
     */
    fun shortName(): String? = shortName
}
