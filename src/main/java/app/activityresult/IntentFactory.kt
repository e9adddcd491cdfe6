/*
 * Builds implicit intents, each identified only by an action string, for weather settings, the
 * full-version offer and landscape picking. The target screen's inputs are attached as extras.
 */
package app.activityresult

import android.content.Context
import android.content.Intent
import config.BoolIds

object IntentFactory {
    @JvmStatic
    fun currentWeatherSettingsIntent(locationId: String?): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_CURRENT_WEATHER_SETTINGS")
        // The extra is written even when locationId is null, whereas the forecast variant omits it
        // in that case.
        intent.putExtra("extra_location_id", locationId)
        return intent
    }

    @JvmStatic
    fun forecastWeatherSettingsIntent(locationId: String?): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_FORECAST_WEATHER_SETTINGS")
        if (locationId != null) {
            intent.putExtra("extra_location_id", locationId)
        }
        return intent
    }

    @JvmStatic
    fun fullVersionOfferIntent(
        context: Context, pageIndex: Int, saleMode: Boolean,
        reminder: Boolean
    ): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // The boolean resource largeScreen picks one of two categories, so an intent resolves only
        // to an activity declaring the matching category.
        if (context.resources.getBoolean(BoolIds.largeScreen)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun pickLandscapeIntent(resolvedLandscapeId: String): Intent {
        val landscapesIntent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        landscapesIntent.putExtra("resolvedLocationId", resolvedLandscapeId)
        // The landscape id goes under resolvedLocationId, and selection mode is always flagged
        // true.
        landscapesIntent.putExtra("extra_landscape_selection_mode", true)
        return landscapesIntent
    }

}
