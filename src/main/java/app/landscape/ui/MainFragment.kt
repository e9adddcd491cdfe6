package app.landscape.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.landscape.LandscapeViewModel
import engine.Engine
import geo.Location
import geo.UserStore
import glview.LandscapeGlView
import hud.LandscapeHud
import moment.MomentModel
import records.WeatherRecord
import weather.WeatherCache
import weather.WeatherRequest
import yo.lib.gl.stage.LandscapeHost

/**
 * The main landscape screen: a GL view whose stage holds the landscape host and the HUD, showing
 * the home location's moment.
 */
class MainFragment : Fragment() {
    lateinit var glView: LandscapeGlView
    var hud: LandscapeHud? = null
    private var location: Location? = null
    private var momentModel: MomentModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        glView = LandscapeGlView(requireContext())
        glView.surfaceCreated.add { onSurfaceCreated() }
        return glView
    }

    /**
     * On the GL thread: builds the stage once, then loads the home weather.
     */
    private fun onSurfaceCreated() {
        if (hud != null) return
        val renderer = glView.renderer
        val stage = renderer.stage ?: return
        val userStore = Engine.geti().store().userStore()
        val location = Location(userStore, "main")
        this.location = location
        location.select("#home") {
            val momentModel = MomentModel(location, "Main moment model")
            this.momentModel = momentModel
            stage.addChild(LandscapeHost(LandscapeViewModel(renderer, momentModel)))
            stage.addChild(LandscapeHud(momentModel).also { hud = it })
            loadHomeWeather(userStore)
        }
    }

    /**
     * The current weather of the home, loaded unless a new enough record is there.
     */
    private fun loadHomeWeather(userStore: UserStore) {
        userStore.findUpdatedWeather(false, "current", object : WeatherRecord.Callback {
            override fun onRecordFound(record: WeatherRecord?) {
                if (record != null && record.isUpdated()) return
                val params = userStore.createRequestParams("#home", "current")
                params.caller = "main"
                if (WeatherCache.isUpToDate("#home", "current", params.providerId())) return
                WeatherRequest(params).start()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        glView.dispose()
        momentModel?.dispose()
        location?.dispose()
    }
}
