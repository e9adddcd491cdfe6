package geo

import android.content.Context
import core.AppComponents

/**
 * A fixed position that stands for the device's while the setting "geo_override" holds one
 * ("<latitude>,<longitude>").
 */
object GeoOverride {
    /**
     * Parsed on each read. Check enabled before reading latitude or longitude, which throw when
     * the setting is absent.
     */
    private val position: List<Double>?
        get() = AppComponents.get().context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("geo_override", null)?.split(',')?.map { it.trim().toDouble() }

    val enabled: Boolean
        get() = position != null

    val latitude: Double
        get() = position!![0]

    val longitude: Double
        get() = position!![1]
}
