package geo

/**
 * A place that the geo server knows: its location id (weather is asked for by it) and its name.
 */
class LocationInfo(val id: String, val name: String)
