package app.landscape.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.LandscapeApp
import app.guide.GuideController
import app.landscape.LandscapeController
import app.landscape.LandscapeViewModel
import app.landscape.WaitScreenController
import app.logging.AppLog
import app.ocean.OceanLandscape
import engine.Engine
import geo.Location
import geo.UserStore
import glview.LandscapeGlView
import hud.LandscapeHud
import moment.MomentModel
import parallax.ParallaxSource
import records.WeatherRecord
import rs.lib.mp.pixi.TouchEvent
import rs.lib.mp.thread.ThreadController
import weather.WeatherCache
import weather.WeatherRequest
import yo.lib.mp.gl.landscape.model.LandscapeInfo

/**
 * The main landscape screen: a GL view whose stage holds the landscape host with the ocean, the
 * HUD and the wait screen, showing the home location's moment. The landscape plays while the
 * screen is resumed. Its guide controller starts the guide that is due once the landscape app is
 * there, and at each resume.
 */
class MainFragment : Fragment() {
    lateinit var glView: LandscapeGlView
    var hud: LandscapeHud? = null
    private var location: Location? = null
    private var momentModel: MomentModel? = null
    var landscapeController: LandscapeController? = null
    var waitScreenController: WaitScreenController? = null
    private var parallaxSource: ParallaxSource? = null
    var landscapeApp: LandscapeApp? = null
    val guideController = GuideController(this)
    private var destroyed = false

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
            val waitScreenController = WaitScreenController(renderer)
            this.waitScreenController = waitScreenController
            waitScreenController.attach()
            stage.addChild(waitScreenController.waitScreen)
            val viewModel = LandscapeViewModel(renderer, momentModel)
            val controller = object : LandscapeController(viewModel) {
                override fun onSettingsApplied() {
                    AppLog.info("MainFragment, render settings applied")
                }

                override fun onLandscapeSwitched() {
                    AppLog.info("MainFragment, landscape shown: " + host.landscape.info.id)
                    landscapeApp?.setLandscapeOpen(true)
                }
            }
            landscapeController = controller
            controller.setParallaxSource(ParallaxSource(requireContext()).also { parallaxSource = it })
            controller.attach(OceanLandscape().also { it.info = LandscapeInfo.load("ocean") })
            // The landscape starts paused; each resume of the screen ends one pause.
            controller.pause()
            stage.addChildAt(controller.host, 0)
            val hud = LandscapeHud(momentModel, viewModel).also { hud = it }
            stage.addChildAt(hud, 1)
            landscapeApp = LandscapeApp(requireContext(), glView, hud, momentModel.getMoment())
            glView.onGlTouch.add { e -> renderer.threadController.post { hud.getTouchController().onTouch(e as TouchEvent, stage.getWidth().toFloat()) } }
            ThreadController.main.post { guideController.start() }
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

    override fun onResume() {
        super.onResume()
        parallaxSource?.start()
        glView.renderer.threadController.post { landscapeController?.resume() }
        if (landscapeApp != null) guideController.start()
    }

    fun getMainActivity() = requireActivity() as LandscapeActivity

    fun isDestroyed() = destroyed

    fun onDialogShown() {
        landscapeApp?.setLocked(true)
    }

    fun onDialogDismissed() {
        landscapeApp?.setLocked(false)
    }

    override fun onPause() {
        super.onPause()
        parallaxSource?.stop()
        glView.renderer.threadController.post { landscapeController?.pause() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        destroyed = true
        guideController.dispose()
        landscapeController?.detach()
        waitScreenController?.dispose()
        glView.dispose()
        momentModel?.dispose()
        location?.dispose()
    }
}
