package app.landscape.ui

import android.net.Uri
import android.os.Bundle
import intent.IntentListener
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.LandscapeApp
import app.landscape.LandscapeController
import app.landscape.LandscapeViewModel
import app.landscape.WaitScreenController
import app.guide.GuideController
import app.logging.AppLog
import app.photo.LoadManifestTask
import app.widgets.openUri
import debug.DebugFlags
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
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import landscape.organizer.LandscapeOrganizerViewModel
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * The main landscape screen: a GL view whose stage holds the landscape host with the home landscape (or the
 * landscape file that the activity hands over), the HUD and the wait screen, showing the home
 * location's moment. The landscape plays while the screen is resumed. Its guide controller starts
 * the guide that is due once the landscape app is there, and at each resume. Its options menu
 * holds the main menu (LandscapeMenuController), which opens the landscape list; a landscape
 * picked there is shown.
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
    val landscapeList = LandscapeList(this)
    val browser = Browser()
    val activityRouter = ActivityRouter()
    private val menuController = LandscapeMenuController(this)

    /**
     * Throws when the fragment is detached; the cast fails under any activity but
     * LandscapeActivity.
     */
    val app: LandscapeActivity
        get() = requireActivity() as LandscapeActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    @Deprecated("Options menu")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item ids are the indices into MENU, which onOptionsItemSelected looks up; "Trial" is
        // only added in debug builds.
        MENU.forEachIndexed { i, title -> if (title != "Trial" || DebugFlags.isDebug) menu.add(Menu.NONE, i, i, title) }
    }

    @Deprecated("Options menu")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (MENU[item.itemId]) {
            "Landscapes" -> menuController.openLandscapeScrolling()
            "Americana" -> menuController.openAmericanaLandscape()
            "Guide" -> menuController.startGuide()
            "Trial" -> menuController.checkTrialPeriod()
        }
        // Every item counts as handled, also one that no branch matches.
        return true
    }

    /**
     * Closes the landscape list, if it is open.
     */
    fun reset() {
        landscapeList.close()
    }

    fun refreshList() {
        landscapeList.organizer()?.viewModel?.load()
    }

    /**
     * Shows the landscape and keeps it as the home's landscape.
     */
    fun openLandscape(id: String) {
        AppLog.info("MainFragment", "open landscape $id")
        // An unknown id is ignored: the home's landscape stays as it was.
        LandscapeInfoCollection.get(id) ?: return
        Engine.getInstance().landscapeManager().setHomeLandscapeId(id)
        // The home id is stored here, the landscape shown later on the GL thread. Before the
        // surface setup there is no controller, so nothing is shown, but the home id has still
        // changed.
        glView.renderer.threadController.post { landscapeController?.let { showLandscape(it, id) } }
    }

    /**
     * A user's landscape (a file: or content: id) is a photo landscape read from its file, as is a
     * landscape of the landscape server, its .yla downloaded first; each landscape that the app
     * holds is drawn by the ocean's code. A locked landscape is not shown.
     */
    private fun showLandscape(controller: LandscapeController, id: String) {
        if (LandscapeOrganizerViewModel.isLocked(id)) return
        if (LandscapeInfo.isRemote(id)) {
            // A remote landscape is downloaded as landscape.yla and opened only on success; a
            // failed download shows nothing.
            val download = PhotoLandscapeView.createFileDownloadTask(id, "landscape.yla")
            download.onFinishSignal.add { if (download.isSuccess) openLandscape(controller, download.localUri) }
            return download.start()
        }
        // Neither native nor remote: the id is the uri of a .yla.
        if (!LandscapeInfo.isNative(id)) return openLandscape(controller, Uri.parse(id))
        // An id without info returns here and leaves the current landscape.
        controller.host.landscape = OceanLandscape().also { it.info = LandscapeInfoCollection.get(id) ?: return }
    }

    /**
     * The landscape screen that the guides open is the landscape list.
     */
    inner class ActivityRouter {
        /**
         * The listener hears the picked landscape's intent, or null when the list is left without
         * a pick.
         */
        fun startActivityForResult(extras: Bundle, listener: IntentListener) = landscapeList.show(extras, listener)
    }

    inner class Browser {
        fun open(url: String) = requireActivity().openUri(Uri.parse(url))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        glView = LandscapeGlView(requireContext())
        glView.surfaceCreated.add { onSurfaceCreated() }
        return glView
    }

    /**
     * On the GL thread: builds the stage once, then loads the home weather.
     */
    private fun onSurfaceCreated() {
        // A later surface creation finds the HUD made and builds nothing again.
        if (hud != null) return
        val renderer = glView.renderer
        val stage = renderer.stage ?: return
        val userStore = Engine.getInstance().store().userStore()
        val location = Location(userStore, "main")
        this.location = location
        // Nothing of the stage is built until the home is selected.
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
                    landscapeApp?.model?.setLandscapeLoaded(true)
                }
            }
            landscapeController = controller
            controller.setParallaxSource(ParallaxSource(requireContext()).also { parallaxSource = it })
            // The ocean is attached first; a different home or handed-over landscape replaces it
            // below.
            controller.attach(OceanLandscape().also { it.info = LandscapeInfo.load("ocean") })
            // The landscape starts paused; each resume of the screen ends one pause.
            controller.pause()
            // A .yla handed to the activity wins over the home's landscape.
            val id = (activity as? LandscapeActivity)?.landscapeUri?.toString() ?: Engine.getInstance().landscapeManager().resolveLandscapeId("#home")
            // Skipped when the id is that of the landscape already attached.
            if (id != controller.host.landscape.info.id) showLandscape(controller, id)
            // Index 0 puts the landscape under everything; the HUD at 1 lands above it, which
            // leaves the wait screen, added earlier, on top.
            stage.addChildAt(controller.host, 0)
            val hud = LandscapeHud(momentModel, viewModel).also { hud = it }
            stage.addChildAt(hud, 1)
            landscapeApp = LandscapeApp(requireContext(), glView, hud, momentModel.getMoment())
            // Touches are handed to the HUD on the GL thread, with the stage width.
            glView.onGlTouch.add { e -> renderer.threadController.post { hud.getTouchController().onTouch(e as TouchEvent, stage.getWidth().toFloat()) } }
            // The guide is started on the main thread.
            ThreadController.main.post { guideController.start() }
            loadHomeWeather(userStore)
        }
    }

    /**
     * Reads the manifest of the landscape file (a .yla) at the uri, registers it and shows it as a
     * photo landscape.
     */
    private fun openLandscape(controller: LandscapeController, uri: Uri) {
        val task = LoadManifestTask(uri)
        task.onFinishSignal.add {
            val result = task.getPhotoResult()
            // A failed manifest is only logged; the landscape shown stays.
            if (result.success) controller.host.landscape = PhotoLandscape().also { it.info = result.info }
            else AppLog.error("MainFragment", "Can't open the landscape %s", uri)
        }
        task.start()
    }

    /**
     * The current weather of the home, loaded unless a new enough record is there.
     */
    private fun loadHomeWeather(userStore: UserStore) {
        userStore.findUpdatedWeather(false, "current", object : WeatherRecord.Callback {
            override fun onRecordFound(record: WeatherRecord?) {
                // A record that is still updated means no request.
                if (record != null && record.isUpdated()) return
                val params = userStore.createRequestParams("#home", "current")
                params.caller = "main"
                // Also skipped when the cache for the home's provider is up to date.
                if (WeatherCache.isUpToDate("#home", "current", params.providerId())) return
                WeatherRequest(params).start()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        parallaxSource?.start()
        // Resumed on the GL thread, like the pause in onPause; before the surface setup there is
        // no controller and nothing happens.
        glView.renderer.threadController.post { landscapeController?.resume() }
        // Before the landscape app exists, the guide starts from the surface setup instead.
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

    override fun onStop() {
        super.onStop()
        menuController.onStop()
    }

    override fun onPause() {
        super.onPause()
        parallaxSource?.stop()
        glView.renderer.threadController.post { landscapeController?.pause() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Set with the view's teardown, though the fragment itself may live on.
        destroyed = true
        guideController.dispose()
        landscapeController?.detach()
        waitScreenController?.dispose()
        // The GL view is disposed after the controllers on its stage, the moment model and
        // location after the view.
        glView.dispose()
        momentModel?.dispose()
        location?.dispose()
    }

    companion object {
        /**
         * A title added here must also go into onOptionsItemSelected's when, or its item does
         * nothing.
         */
        private val MENU = arrayOf("Landscapes", "Americana", "Guide", "Trial")
    }
}
