/*
 * Runs a photo-landscape editor screen in one of four modes: preview, horizon level, crop and
 * blur. It lays a GL landscape view over the photo shown in a PreviewPhotoView. initViews starts a
 * parallel group of tasks. One task is completed after the GL surface exists, the location is
 * selected and the core-texture load is queued; another is completed when a preview bitmap
 * arrives. When the group finishes, the renderer thread builds the landscape host and the splash
 * is hidden. onPhotoDataLoaded builds a masked, rotated preview and sets up each mode's controls.
 * The horizon level flows from the preview view, scaled by sampleSize, into the photo manifest
 * and, shifted into GL view coordinates, into the landscape manifest.
 */
package app.preview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import app.bitmap.BitmapTransforms
import app.eraser.EditorScreen
import app.photo.PhotoData
import analytics.Analytics
import debug.DebugFlags
import engine.Engine
import geo.Location
import geo.UserStore
import gl.SurfaceOwner
import glview.LandscapeGlView
import horizon.HorizonLevelLoader
import app.landscape.LandscapeViewModel
import app.logging.AppLog
import moment.MomentModel
import core.AppComponents
import build.BuildFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.ParallelTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import splash.SplashHelper
import i18n.Strings
import time.TimeUtils
import ui.ViewUtils
import ui.WindowInsetsUtils
import yo.app.R
import yo.lib.gl.stage.LandscapeHost
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.core.GlCore
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.utils.BlurUtil
import yo.skyeraser.ui.view.PreviewPhotoView

/**
 * Abstract base for the mode-specific preview screens. initViews and onViewCreated read mode once,
 * so changing it later does not rebuild the layouts or listeners. As the horizon listener of
 * PreviewPhotoView, it receives thumb moves in horizon-level mode and writes them into the
 * manifest.
 */
abstract class PreviewFragment protected constructor(title: String) : BasePreviewFragment(title), PreviewPhotoView.HorizonLevelListener {
    /**
     * Set by acceptChanges; in crop mode, updateNavigation then shows Done instead of Back.
     */
    private var accepted = false
    /**
     * Stays null when the manifest's mask blur radius is NaN; makePreviewBitmap then uses the mask
     * without blurring.
     */
    private var blurParams: BlurParams? = null
    private var blurUtil: BlurUtil? = null
    /**
     * Added to loadTasks and started in initViews; onPreviewReady marks it done once, checking
     * isFinished first.
     */
    private var bitmapLoadTask: ManualTask? = null
    private var cropButton: Button? = null
    private var container: View? = null
    private var cropController: CropController? = null
    /**
     * Set in onDestroyView and cleared in onCreateView; listeners and posted callbacks check it
     * and return without touching released views or models.
     */
    private var disposed = false

    private lateinit var glView: LandscapeGlView
    private var gestureDetector: GestureDetector? = null
    /**
     * True while the HorizonLevelLoader runs; onGlPreloadFinish leaves the splash up while it is
     * set, and the loader's finish callback clears it.
     */
    private var horizonLevelPending = false

    private lateinit var landscapeContext: LandscapeViewModel

    // Real hour of day
    private var localHour = -1f
    /**
     * Parallel group holding the surface task, the bitmap task and the core-textures task. It is
     * assigned in initViews before it starts, and a null here turns the add in loadCoreTextures
     * into a no-op.
     */
    private var loadTasks: ParallelTask? = null

    private lateinit var location: Location
    /**
     * Public and read by many methods to choose layout, buttons, menu, title and gesture handling.
     */
    var mode = Mode.MODE_PREVIEW

    private lateinit var momentModel: MomentModel

    protected lateinit var landscapeHost: LandscapeHost
    /**
     * Chosen by setupHorizonButtons or onPhotoDataLoaded; 0 makes onCreateOptionsMenu fall back to
     * the crop controller's menu or the empty menu.
     */
    private var menuResId = 0
    private var previewBitmap: Bitmap? = null
    /**
     * Set when Back closes a source-less photo while panning; outside crop mode, updateNavigation
     * then shows Back.
     */
    private var previewDone = false
    private lateinit var previewView: PreviewPhotoView
    /**
     * Scratch pair reused by getHorizonLevelPosition for matrix mapping: index 0 is x, index 1 is
     * y.
     */
    private val pointBuffer = FloatArray(2)

    /**
     * Pixels of horizontal scroll per hour of local time. It is the bitmap width divided by 24, so
     * dragging across the full bitmap width moves one day.
     */
    private var scrollScale = 0f
    private lateinit var splashView: View

    /**
     * Turned on at the end of setupLandscapeHost. Until then scrolling is ignored, and the loader
     * callback and onPreviewReady leave the splash for onGlPreloadFinish to hide.
     */
    private var stageActive = false

    /**
     * Set in setupLandscapeHost before the first horizon update; updateSkyHorizon does nothing
     * until it is true, because landscapeHost is not initialized before then.
     */
    private var stageCreated = false

    private var userStore: UserStore = Engine.getInstance().userComponent.userStore()

    /**
     * Pending member of loadTasks, completed from loadCoreTextures after the core-textures task
     * has been added to the group.
     */
    private var surfaceTask: ManualTask? = null


    /**
     * Runs on GL surface creation. It builds the Location, then on the main thread controller
     * selects the fixed location id and, once that is selected, starts texture loading. disposed
     * is rechecked at each asynchronous hop because the view can be destroyed in between.
     */
    private val surfaceCreatedListener =
        EventListener<Event> {
            AppLog.info(logTag, "onEvent: onSurfaceCreated")
            if (disposed) return@EventListener
            location = Location(userStore, "skyEraserPreview")
            AppComponents.get().threadController.post {
                if (disposed) return@post
                location.select("2640729") {
                    if (disposed) {
                        return@select
                    }
                    loadCoreTextures()
                }
            }
        }

    /**
     * Called when loadTasks finishes. Landscape setup touches the GL stage, so it is moved onto
     * the renderer's thread before onGlPreloadFinish and the first horizon update.
     */
    private val loadFinishListener =
        Task.OnFinishListener {
            if (disposed) return@OnFinishListener
            // Executed in gl thread
            glView.renderer.threadController.execute {
                onGlPreloadFinish()
                updateSkyHorizon()
            }
        }

    /**
     * Passes every touch on the container to the gesture detector; with no detector, as in horizon
     * and crop modes, it returns false and leaves the event unconsumed.
     */
    private val touchListener = View.OnTouchListener { view: View, event: MotionEvent -> if (gestureDetector != null) gestureDetector!!.onTouchEvent(event) else false }

    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Returning true makes the detector report the down event as handled, so the touch
        // listener consumes it and the gesture's move events keep arriving for onScroll.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Ignored until the landscape host exists, since the block below uses landscapeHost.
            if (!stageActive) return true
            stopAnimation()
            // distanceX is the previous x minus the current x, so dragging right gives a negative
            // value and moves time forward. Example: scrollScale 50 (a 1200-pixel bitmap) and
            // distanceX -100 give dt = 2 hours. From the initial -1, a first dt of 0.5 gives -0.5,
            // which wraps to 23.5.
            val dt = -distanceX / scrollScale
            localHour = localHour + dt
            localHour = (localHour % 24 + 24) % 24 // wrap round: -5 % 24 = -5, (-5 + 24) % 24 = 19

            // Time and light models change on the landscape thread; the resulting light color is
            // then passed to the UI thread, where the preview view's filter is set.
            landscapeHost.threadController.execute {
                val context = landscapeHost.context
                val moment = context.momentModel
                context.timeModel.setLocalRealHour(localHour)
                moment.apply()
                context.apply()
                val color = context.light.getColor()
                // activity is null once the fragment is detached, in which case the tint update is
                // dropped.
                val a: Activity? = activity
                if (a != null) {
                    a.runOnUiThread(
                        Runnable {
                            // Multiplies each channel of the photo by the light color and adds
                            // nothing, tinting the flat photo to match the landscape light at the
                            // chosen hour.
                            val f = LightingColorFilter(color, 0)
                            previewView.colorFilter = f // wants it on ui thread
                        },
                    )
                }
            }
            return true
        }
    }

    /**
     * Reads the horizon level position from PreviewPhotoView and applies it to the landscape.
     */
    private fun updateHorizonFromView() {
        // The level arrives in preview-view coordinates; subtracting the GL view's vertical offset
        // from updatePreviewLayout turns it into GL view coordinates. Example: level 700 with
        // translationY 600 gives 100.
        val contentY0 = getHorizonLevelPosition()
        val contentY = contentY0 - glView.translationY.toInt()
        // Negative values cover both the -1 returned in crop and blur modes and a level above the
        // GL view's top edge.
        if (contentY < 0) {
            return
        }
        val view = landscapeHost.landscape.view
        // applyHorizonLevel changes landscape state, so it runs directly when already on the
        // landscape thread and is queued there otherwise.
        if (landscapeHost.threadController.isInThread) {
            applyHorizonLevel(view, contentY)
        } else {
            landscapeHost.threadController.execute { applyHorizonLevel(view, contentY) }
        }
    }

    private fun loadHorizonLevel() {
        AppLog.debug(logTag, "loadHorizonLevel:")
        // With loader id 10, initLoader reuses a running loader with that id instead of starting a
        // second one. The loader is destroyed when it finishes, so a later call starts afresh.
        LoaderManager.getInstance(this).initLoader<Any>(10, null,
            object : LoaderManager.LoaderCallbacks<Any> {
                override fun onCreateLoader(id: Int, args: Bundle?): Loader<Any> {
                    beforeLoad()
                    val loader = HorizonLevelLoader(activity)
                    loader.setLandscapeId(horizonConfig!!.getId())
                    return loader
                }

                // The loader's result is not read. The level is taken from the manifest and
                // divided by sampleSize into preview-bitmap pixels; for example, 1200 with
                // sampleSize 2 gives 600.
                override fun onLoadFinished(loader: Loader<Any>, data: Any?) {
                    AppLog.debug(logTag, "onHorizonLevelLoaded: ")
                    val photoData = photoData!!
                    val viewManifest = photoData.landscapeInfo.getManifest().getDefaultView()
                    previewView.horizonLevel = viewManifest.getHorizonLevel().toFloat() / photoData.sampleSize
                    updateSkyHorizon()
                    LoaderManager.getInstance(this@PreviewFragment).destroyLoader(loader.id)
                    horizonLevelPending = false
                    // If the stage is not active yet, onGlPreloadFinish later sees
                    // horizonLevelPending as false and hides the splash itself.
                    if (!stageActive) return
                    refreshToolbar()
                    hideSplash()
                }

                override fun onLoaderReset(loader: Loader<Any>) {}
            },
        )
    }

    private fun loadCoreTextures() {
        // Requires the location to be selected first; its only caller is the select callback in
        // surfaceCreatedListener.
        momentModel = MomentModel(location, "Preview moment model")
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            // Without a local time, the method returns before the texture task is added and before
            // surfaceTask is completed.
            val localTime = momentModel.getInfo().getLocalTimeInfo()?.getTime() ?: return
            // shift the time into the moment's time zone
            val tz = momentModel.getMoment().getTimeZone()
            val offset = TimeUtils.getTimeZoneOffset(tz)
            val localOffset = TimeUtils.offsetToMillis(offset)
            // The time-zone offset, converted by offsetToMillis, is added to the local time before
            // it is set back on the moment and applied.
            val m = localTime + localOffset
            momentModel.getMoment().setLocalTime(m)
            momentModel.getMoment().apply()
        }
        val repo = GlCore.getInstance().coreTexturesRepo
        val coreTexturesLoadTask = repo.createLoadTask(glView.renderer)
        loadTasks?.add(coreTexturesLoadTask)
        // done() is posted after add, so the texture task is already part of loadTasks when
        // surfaceTask completes.
        AppComponents.get().threadController.post { surfaceTask?.done() }
    }

    private fun acceptChanges() {
        // The crop is applied before hasChanges is asked. accepted is set before closeEditor, so
        // in crop mode updateNavigation shows Done.
        if (cropController != null) cropController!!.applyCrop()
        if (hasChanges()) beforeLeaving()
        accepted = true
        closeEditor(false)
    }

    private fun goForward() {
        if (hasChanges()) beforeLeaving()
        // Each editing mode maps to its next editor screen; preview mode only runs beforeLeaving,
        // when there are changes, and stays on this screen.
        when (mode) {
            Mode.MODE_HORIZON_LEVEL -> getEditor().navigateTo(EditorScreen.HORIZON_LEVEL)
            Mode.MODE_CROP -> {
                if (cropController != null) cropController!!.applyCrop()
                getEditor().navigateTo(EditorScreen.CROP)
            }

            Mode.MODE_BLUR -> getEditor().navigateTo(EditorScreen.OUTLINE)
            else -> {}
        }
    }

    /**
     * Writes the horizon level from PreviewPhotoView to the landscape manifest, scaled by the sample size.
     */
    private fun saveHorizonLevel(saveToFile: Boolean) {
        // Without photo data, nothing is written.
        if (photoData != null) {
            val photoData = photoData!!
            val landscapeInfo = photoData.landscapeInfo
            val originalManifest = landscapeInfo.getManifest()
            // The manifest is copied, changed and set back rather than edited in place; in debug
            // builds the copy is first checked to print the same as the original, throwing
            // otherwise.
            val manifest = originalManifest.copy()
            if (DebugFlags.enabled && originalManifest.toString() != manifest.toString()) {
                throw IllegalStateException("manifests mismatch")
            }
            val viewManifest = manifest.getDefaultView()
            // Reverses the division done on load: a view level of 300.7 with sampleSize 2 is
            // stored as 601 after truncation.
            viewManifest.setHorizonLevel(((previewView.horizonLevel * photoData.sampleSize).toInt()))
            landscapeInfo.setManifest(manifest)
            // apply() runs only when saveToFile is true. onHorizonLevelChanged passes its changed
            // flag here, and onStop passes true unconditionally.
            if (saveToFile) {
                landscapeInfo.apply()
            }
        }
    }

    private fun canFitButtonBeside(): Boolean {
        val photo = previewView.photo
        // Only portrait photos, where height exceeds width, can leave room at the side; square,
        // landscape or missing photos and missing views return false.
        if (photo != null && photo.getHeight() > photo.getWidth()) {
            val contentView = view ?: return false
            val sectionView = contentView.findViewById<View?>(R.id.content_section) ?: return false
            val buttonView = sectionView.findViewById<View?>(R.id.button)
            if (buttonView == null) return false
            buttonView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val buttonWidth = buttonView.measuredWidth
            val contentMargin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
            val requiredWidth = buttonWidth + contentMargin * 2
            // The photo is taken as scaled to the section's height. Example: a 1920x1000 section
            // and a 600x800 photo give a photo width of 750 and a free width of 1170. A 300-pixel
            // button with 16-pixel margins needs 332, so it fits.
            val photoWidth = sectionView.height.toFloat() / photo.getHeight() * photo.getWidth()
            val spaceWidth = sectionView.width - photoWidth.toInt()
            return spaceWidth >= requiredWidth
        }
        return false
    }

    private fun showSwipeHint() {
        val threads = AppComponents.get().threadController
        // Posted to the main thread controller because setupLandscapeHost, the only caller, runs
        // on the renderer thread.
        threads.post {
            showHint(
                guideSection,
                Strings.get("Swipe the screen to see weather changes over time"),
            )
        }
    }

    /**
     * Runs on the renderer thread after loadTasks finishes; checkNotNull throws if the renderer
     * has no stage yet.
     */
    private fun setupLandscapeHost() {
        val glRenderer = glView.renderer
        val stage = checkNotNull(glRenderer.stage)
        landscapeContext = LandscapeViewModel(glRenderer, momentModel, null)
        landscapeHost = LandscapeHost(landscapeContext)
        // An anonymous Landscape whose doInit installs a plain LandscapeView, with the photo's
        // landscape info attached; photoData must already be loaded at this point.
        landscapeHost.landscape = object : Landscape() {
            override fun doInit() = setView(LandscapeView(this))
        }.also { it.info = photoData!!.landscapeInfo }
        stage.addChild(landscapeHost)
        updateStageBounds()
        // Keeps landscapeHost bounds matched to the stage. onDestroyView removes it only when
        // stageActive is set, which happens at the end of this method.
        stage.onResize.add(stageResizeListener)
        stageCreated = true
        if (mode == Mode.MODE_PREVIEW) showSwipeHint()
        // First horizon update once the host exists, so a level set before the stage was ready is
        // applied now.
        updateHorizonFromView()
        stageActive = true
    }

    /**
     * Held as a field so that onDestroyView removes the same instance setupLandscapeHost added.
     */
    private val stageResizeListener: (Any?) -> Unit =
        {
            updateStageBounds()
        }

    private fun setupBlurButtons() {
        // With flag set, the bottom button is the forward control and the blur panel's right
        // button is hidden, otherwise the reverse; exactly one of them is shown.
        val flag = isStageEnabled && BuildFlags.enabled
        val view = view ?: return
        val blurControlView = view.findViewById<View>(R.id.blur_container)
        val bottomView = view.findViewById<View>(R.id.bottom_container)
        val bottomButton = bottomView.findViewById<Button>(R.id.button)
        val button = blurControlView.findViewById<Button>(R.id.right_button)
        ViewUtils.setVisible(bottomButton, flag)
        ViewUtils.setVisible(button, !flag)
        val forwardButton = if (flag) bottomButton else button
        // The text depends on hasSource, but both cases call finishEditing, which chooses between
        // forward and accept.
        forwardButton.text = if (photoData!!.hasSource()) Strings.get("Next") else Strings.acceptText()
        forwardButton.setOnClickListener {
            finishEditing()
        }
    }

    private fun setupHorizonButtons() {
        // Only horizon-level mode has these buttons; both are hidden and then exactly one is
        // shown.
        if (mode != Mode.MODE_HORIZON_LEVEL) return
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val rootView = requireView()
        val previewButton = rootView.findViewById<View>(R.id.preview_container).findViewById<Button>(R.id.button)
        ViewUtils.setVisible(previewButton, false)
        val bottomButton = rootView.findViewById<View>(R.id.bottom_container).findViewById<Button>(R.id.button)
        ViewUtils.setVisible(bottomButton, false)
        // The preview-side button is used only in landscape orientation, with the build flag on,
        // and when canFitButtonBeside finds room; otherwise the bottom button is used.
        val button = if (isLandscape && BuildFlags.enabled && canFitButtonBeside()) previewButton else bottomButton
        ViewUtils.setVisible(button, true)
        button.setOnClickListener {
            if (photoData == null) return@setOnClickListener
            finishEditing()
        }
        val viewManifest = photoData!!.landscapeInfo.getManifest().getDefaultView()
        // Forward exists only when the photo has a source and the manifest wants sky, the same
        // test finishEditing applies; menuResId is set to match for onCreateOptionsMenu.
        val hasForward = photoData!!.hasSource() && viewManifest.getWantSky()
        if (!hasForward) {
            button.text = Strings.acceptText()
            menuResId = R.menu.sky_eraser_accept
        } else {
            button.text = Strings.get("Next")
            menuResId = R.menu.sky_eraser_forward
        }
    }

    /**
     * Moves the guide section down to just above the photo when there is room for it.
     */
    private fun updateGuideTranslation() {
        // Example: photo top at 400, measured guide height 100 and margin 16 give translationY =
        // 400 - 100 - 32 = 268. If the guide is at least as tall as the space above the photo, it
        // stays at 0.
        val rect = previewView.getPhotoRect()
        guideSection.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val hintBottom = guideSection.measuredHeight.toFloat()
        if (hintBottom < rect.top) {
            val padding = resources.getDimensionPixelSize(R.dimen.base_content_margin)
            guideSection.translationY = rect.top - hintBottom - padding * 2
        } else {
            guideSection.translationY = 0f
        }
    }

    private fun updateMaxHorizonThreshold() {
        // Relies on the measure done by updateGuideTranslation, which its callers run first. With
        // the numbers there, the threshold is 268 + 16 + 100 = 384: the guide's lowest point plus
        // one margin.
        val originalHeight = guideSection.measuredHeight
        val contentMargin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        previewView.setMaxHorizonThreshold(
            (guideSection.translationY + contentMargin + originalHeight).toInt(),
        )
    }

    private fun updateSkyHorizon() {
        // Before setupLandscapeHost there is no landscape to update; setupLandscapeHost applies
        // the level itself later.
        if (!stageCreated) {
            AppLog.info(logTag, "updateSkyHorizon: stage NOT loaded yet")
            return
        }
        updateHorizonFromView()
    }

    private fun applyHorizonLevel(
        view: LandscapeView,
        contentY: Int,
    ) {
        // Runs on the landscape thread. The manifest is replaced by an edited copy and applied,
        // and view.layout() runs even when the view has no info.
        val info = view.getInfo()
        if (info != null) {
            val originalManifest = info.getManifest()
            val manifest = originalManifest.copy()
            val viewManifest = manifest.getDefaultView()
            viewManifest.setHorizonLevel(contentY)
            info.setManifest(manifest)
            info.apply()
        }
        view.layout()
    }

    /**
     * requireView throws when there is no view, so this getter and guideSection only work between
     * onViewCreated and onDestroyView.
     */
    private val cropContainer: ViewGroup
        get() {
            val frameView = requireView()
            val view = frameView.findViewById<View>(R.id.crop_view_container)
            return view as ViewGroup
        }

    private val guideSection: ViewGroup
        get() {
            val frameView = requireView()
            val id =
                when (mode) {
                    Mode.MODE_HORIZON_LEVEL -> R.id.guide_section
                    Mode.MODE_PREVIEW -> R.id.preview_guide_section
                    Mode.MODE_CROP -> R.id.preview_guide_section
                    else -> R.id.guide_section
                }
            return frameView.findViewById<View>(id) as ViewGroup
        }

    private fun getHorizonLevelPosition(): Int {
        val y: Float
        // Preview mode maps the point (0, horizonLevel argument) from photo to view coordinates.
        // The argument defaults to the bitmap height, the bottom edge, and previewBitmap must be
        // set or checkNotNull throws.
        if (mode == Mode.MODE_PREVIEW) {
            pointBuffer[0] = 0f
            val arguments = requireArguments()
            val defaultY = checkNotNull(previewBitmap).height
            pointBuffer[1] = arguments.getInt("horizonLevel", defaultY).toFloat()
            previewView.photoToView.mapPoints(pointBuffer)
            y = pointBuffer[1]
        } else if (mode == Mode.MODE_HORIZON_LEVEL) {
            // In horizon-level mode, the draggable thumb's view position is used directly.
            y = previewView.thumbVerticalPosition
        } else {
            // in that mode we have no horizon level controls
            return -1
        }
        return y.toInt()
    }

    /**
     * Runs on the renderer thread from loadFinishListener.
     */
    private fun onGlPreloadFinish() {
        AppLog.info(logTag, "glOnPreloadFinish")
        setupLandscapeHost()

        // in mode Mode.MODE_HORIZON_LEVEL the splash is hidden once the horizon level is loaded
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_CROP || previewBitmap != null && !horizonLevelPending) {
            val threads = AppComponents.get().threadController
            // Toolbar and splash are view work, so they go to the main thread controller. In
            // preview mode, a missing bitmap shows the editor's empty state instead, skipped if
            // the fragment is detached.
            threads.execute {
                refreshToolbar()
                if (previewBitmap == null && mode != Mode.MODE_CROP) {
                    if (isDetached) return@execute
                    getEditor().showEmpty()
                } else hideSplash()
            }
        }
    }

    private fun finishEditing() {
        val photoData = photoData ?: return
        // Crop mode always accepts; other modes go forward only when the photo has a source and
        // wants sky.
        if (mode == Mode.MODE_CROP) {
            acceptChanges()
            return
        }
        val viewManifest = photoData.landscapeInfo.getManifest().getDefaultView()
        val hasForward = photoData.hasSource() && viewManifest.getWantSky()
        if (!hasForward) {
            acceptChanges()
        } else {
            goForward()
        }
    }

    /**
     * Fits the GL view over the photo shown in the preview.
     */
    private fun updatePreviewLayout() {
        // Returns until the preview view has been laid out and holds a photo.
        if (previewView.width == 0) return
        val photo = previewView.photo ?: return
        val photoRect = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        // photoToView maps the whole photo into preview-view coordinates, giving the on-screen
        // photo rectangle that the GL view is sized to.
        previewView.photoToView.mapRect(photoRect)
        val layoutParams = glView.layoutParams
        val rootView = view ?: return
        val mainContent = rootView.findViewById<View>(R.id.main_content) as ViewGroup
        mainContent.setBackgroundColor(Color.BLACK)
        layoutParams.height = rootView.height
        layoutParams.width = rootView.width
        glView.translationY = 0f
        glView.translationX = 0f
        val previewLayoutParams = previewView.layoutParams
        if (previewLayoutParams is ViewGroup.MarginLayoutParams && layoutParams is ViewGroup.MarginLayoutParams) {
            layoutParams.leftMargin = previewLayoutParams.leftMargin
            layoutParams.rightMargin = previewLayoutParams.rightMargin
        }
        // A rect narrower than the preview is centered horizontally: view width 1920 and rect
        // width 1200 give translationX 360. Otherwise it is centered vertically: view height 1920
        // and rect height 720 give translationY 600.
        if (photoRect.width() < previewView.width) {
            layoutParams.height = photoRect.height().toInt()
            layoutParams.width = photoRect.width().toInt()
            glView.translationX = (previewView.width - photoRect.width().toInt()) / 2f
            glView.translationY = 0f
        } else {
            glView.translationX = 0f
            layoutParams.width = photoRect.width().toInt()
            layoutParams.height = photoRect.height().toInt()
            glView.translationY = (previewView.height - photoRect.height().toInt()) / 2f
        }
        glView.layoutParams = layoutParams
        // The GL offset has just changed, so the horizon level, guide position and threshold
        // derived from it are recomputed.
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            updateSkyHorizon()
            updateGuideTranslation()
            updateMaxHorizonThreshold()
        }
    }

    private fun hideSplash() {
        if (!ViewUtils.isShown(splashView)) return
        SplashHelper.instance.hide(splashView)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(view: View) {
        // Reset so that updateSkyHorizon waits for the new stage after the view is recreated.
        stageCreated = false
        splashView = view.findViewById<View>(R.id.splash)
        AppLog.info(logTag, "init: mode=" + mode)
        val appContext = context?.applicationContext
        val loadTasks = ParallelTask()

        glView = LandscapeGlView(appContext)
        // The surface listener starts the location and texture chain that completes surfaceTask.
        glView.surfaceCreated.add(surfaceCreatedListener)
        val contentSection = view.findViewById<View>(R.id.main_content) as ViewGroup
        if (mode == Mode.MODE_CROP) {
            val gap = 5f
            // A 5 mm gap, converted to pixels for the display density, frames the crop content;
            // the bottom margin leaves room for the button plus a margin above and below it.
            val pixelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, gap, view.getContext().getResources().getDisplayMetrics()).toInt()
            val contentSectionLayoutParams = contentSection.layoutParams as FrameLayout.LayoutParams
            contentSectionLayoutParams.leftMargin = pixelGap
            contentSectionLayoutParams.rightMargin = pixelGap
            contentSectionLayoutParams.topMargin = pixelGap
            val buttonHeight = resources.getDimensionPixelSize(R.dimen.blue_button_heght)
            val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
            contentSectionLayoutParams.bottomMargin = buttonHeight + margin * 2
            contentSection.layoutParams = contentSectionLayoutParams
        }

        // Index 0 puts the GL view first among the section's children, so it is drawn beneath the
        // others.
        contentSection.addView(glView, 0)

        // completed once the core textures load task is queued
        val task = ManualTask()
        loadTasks.add(task)
        surfaceTask = task

        container = view.findViewById(R.id.container)
        previewView = view.findViewById<View>(R.id.preview_view) as PreviewPhotoView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later, insets reaching the container are passed to the preview view
            // and then returned for further dispatch; onStart requests them again.
            container?.setOnApplyWindowInsetsListener { _, insets ->
                val contentInsets = WindowInsetsUtils.toInsets(insets)
                previewView.setInsets(contentInsets)
                WindowInsetsUtils.toWindowInsets(insets)
            }
        }

        // Started immediately and completed by onPreviewReady.
        bitmapLoadTask = ManualTask()
        bitmapLoadTask!!.setName("bitmapLoadTask")
        loadTasks.add(bitmapLoadTask!!)
        bitmapLoadTask!!.start()

        // A bitmap passed in through setPreviewBitmap before the view existed is shown right away.
        if (mode == Mode.MODE_PREVIEW && previewBitmap != null) onPreviewReady(previewBitmap)
        // Only preview and blur modes get time scrubbing by swipe, and in those modes the card's
        // bottom margin is removed.
        if (mode == Mode.MODE_PREVIEW || mode == Mode.MODE_BLUR) {
            gestureDetector = GestureDetector(appContext, gestureListener)
            container?.setOnTouchListener(touchListener)
            val cardView = view.findViewById<View>(R.id.card_view) as ViewGroup
            val cardLayoutParams = cardView.layoutParams
            if (cardLayoutParams is ViewGroup.MarginLayoutParams) {
                cardLayoutParams.setMargins(cardLayoutParams.leftMargin, cardLayoutParams.topMargin, cardLayoutParams.rightMargin, 0)
                cardView.layoutParams = cardLayoutParams
            }
        }
        // Assigned before start so that the surface callback path can add the texture task to it.
        this.loadTasks = loadTasks
        loadTasks.onFinishCallback = loadFinishListener
        loadTasks.start()
        setupHorizonButtons()
    }

    private fun updateStageBounds() {
        // Skips updates while the stage has no size, keeping the previous bounds.
        val stage = glView.renderer.stage ?: return
        if (stage.getWidth() == 0) {
            return
        }
        landscapeHost.setBounds(0f, 0f, stage.getWidth().toFloat(), stage.getHeight().toFloat())
    }

    /**
     * Shows a new preview bitmap, or with null only redoes the bookkeeping. It is called from
     * initViews and onPhotoDataLoaded, and with null in crop mode.
     */
    fun onPreviewReady(bitmap: Bitmap?) {
        AppLog.info(logTag, "onPreviewReady")

        // recycle the old preview once it is replaced
        val bitmapToRecycle = if (previewBitmap != null && previewBitmap != bitmap) previewBitmap else null

        // show button if space permit
        ViewUtils.runWhenLaidOut(previewView) {
            // Button placement needs laid-out sizes, so it waits for layout and is skipped if the
            // fragment has lost its activity.
            if (activity != null) setupHorizonButtons()
        }

        previewView.setPreviewChanged { updatePreviewLayout() }
        if (bitmap != null) {
            previewBitmap = bitmap
            previewView.setPhoto(bitmap)
        }

        if (previewBitmap != null) {
            // Example: a 1200-pixel-wide bitmap gives 50 pixels of scroll per hour.
            scrollScale = previewBitmap!!.getWidth() / 24f
        }
        // Completed at most once; later calls find it finished.
        if (bitmapLoadTask != null && !bitmapLoadTask!!.isFinished) bitmapLoadTask!!.done()
        // The previous bitmap is recycled only after setPhoto has replaced it, and not when the
        // same bitmap is passed again.
        bitmapToRecycle?.recycle()

        if (mode == Mode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)
            val photoData = photoData!!
            val viewManifest = photoData.landscapeInfo.getManifest().getDefaultView()
            val isSet = viewManifest.isHorizonLevelSet
            // A stored level is divided by sampleSize into preview pixels. When none is set, the
            // middle of the photo is used (height 1000 gives 500), the view is marked changed, and
            // loadHorizonLevel runs.
            var horizonLevel = viewManifest.getHorizonLevel().toFloat() / photoData.sampleSize
            if (!isSet) {
                horizonLevel = (photoData.photo!!.getHeight() / 2).toFloat()
                previewView.isHorizonLevelChanged = true
            }
            previewView.horizonLevel = horizonLevel
            if (!isSet) {
                horizonLevelPending = true
                loadHorizonLevel()
            }
            // If the stage is not up yet, onGlPreloadFinish hides the splash later.
            if (stageActive) {
                refreshToolbar()
                hideSplash()
            }
        }
    }

    override val title: String
        get() {
            val res: String
            when (mode) {
                Mode.MODE_HORIZON_LEVEL -> res = Strings.get("Horizon Level")
                Mode.MODE_CROP -> res = Strings.get("Pan and Crop")
                // In blur mode, the title depends on whether the photo has a source.
                Mode.MODE_BLUR -> res = if (photoData!!.hasSource()) Strings.get("Sky edge") else Strings.get("Edit Landscape")
                else -> res = Strings.get("Preview")
            }
            return res
        }

    override fun onBackPressed(): Boolean {
        // The base class gets the first chance; returning false at the end lets normal back
        // handling run.
        if (super.onBackPressed()) return true
        val photoData = photoData
        // 'back' for 'sky edge'
        if (mode == Mode.MODE_BLUR && isEditable) {
            if (hasChanges()) {
                beforeLeaving()
                closeEditor(true)
                return true
            }
        }
        if (mode == Mode.MODE_CROP && isEditable) {
            if (cropController != null) {
                cropController!!.applyCrop()
            }
            if (hasChanges()) {
                beforeLeaving()
                closeEditor(true)
                return true
            }
        }
        // A photo without a source closes on Back while panning; previewDone makes
        // updateNavigation show Back from then on.
        if (photoData != null && !photoData.hasSource()) {
            if (previewView.isPanning) {
                if (isEditable) {
                    previewDone = true
                    closeEditor(true)
                    return true
                }
            }
        }
        return false
    }

    override fun hasChanges(): Boolean {
        // Crop mode asks the crop controller and reports no changes when there is no controller.
        return if (mode == Mode.MODE_CROP) {
            (if (cropController != null) cropController!!.hasCropChanges() else false)
        } else super.hasChanges()
    }

    /**
     * Only stores the bitmap; in preview mode, initViews passes it on to onPreviewReady.
     */
    fun setPreviewBitmap(previewBitmap: Bitmap?) {
        this.previewBitmap = previewBitmap
    }

    override fun onHorizonLevelChanged(
        horizonLevel: Float,
        changed: Boolean,
    ) {
        // The changed flag decides whether the manifest is also written through apply. The
        // in-memory level is updated either way and then pushed to the landscape.
        saveHorizonLevel(changed)

        updateSkyHorizon()
    }

    override fun updateNavigation() {
        // Crop mode shows Done once the crop is empty or accepted, and Back otherwise; other modes
        // show Back only after previewDone.
        if (mode == Mode.MODE_CROP) {
            if (isCropEmpty || accepted) getEditor().showDone() else getEditor().showBack()
        } else if (previewDone) getEditor().showBack() else getEditor().showDone()
        super.updateNavigation()
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        AppLog.info(logTag, "onPhotoDataLoaded")
        // A NaN radius means no blur. Otherwise the radius is multiplied by 24 and 1 is added; for
        // example, 0.5 gives 13.
        val blurRadius = photoData.landscapeInfo.getDefaultView().getManifest().getMaskBlurRadius()
        if (!blurRadius.isNaN()) {
            blurParams =
                BlurParams(
                    blurRadius * 24 + 1,
                    photoData.landscapeInfo.getDefaultView().getManifest().getMaskBlurScale(),
                )
        }
        if (mode == Mode.MODE_HORIZON_LEVEL) {
            // Horizon mode always builds its own masked, rotated preview from the photo and mask,
            // and requires both to be non-null.
            val previewBitmap = makePreviewBitmap(photoData.photo!!, photoData.mask!!, blurParams)

            onPreviewReady(previewBitmap)
            showHint(guideSection, Strings.get("Set horizon level"))
            updateGuideTranslation()
            updateMaxHorizonThreshold()
        } else if (mode == Mode.MODE_BLUR) {
            if (photoData.hasSource()) {
                cropButton?.text = Strings.get("Next")
                menuResId = R.menu.sky_eraser_forward
            } else {
                cropButton?.text = Strings.acceptText()
                menuResId = R.menu.sky_eraser_accept
            }
        } else if (mode == Mode.MODE_PREVIEW && hasPreview()) {
            if (previewBitmap == null) {
                if (photoData.photo != null && photoData.mask != null) {
                    val rotation = LandscapeRotation.rotationOf(photoData.landscapeInfo)
                    onPreviewReady(BitmapTransforms.rotateWithMask(rotation, photoData.photo!!, photoData.mask!!))
                }
            }
        } else if (mode === Mode.MODE_CROP) {
            // hasGl is true when the manifest does not want sky. The crop branch runs when that
            // holds and a photo exists, or when no preview bitmap exists but photo and mask do.
            val hasGl = !photoData.landscapeInfo.getManifest().getDefaultView().getWantSky()
            val stageBroken = previewBitmap == null && photoData.photo != null && photoData.mask != null
            if (hasGl && photoData.photo != null || stageBroken) {
                // hide the GL view when the landscape has no sky
                glView.visibility = if (hasGl) View.INVISIBLE else View.VISIBLE
                // The scroll scale follows the crop container width; onPreviewReady(null)
                // completes bitmapLoadTask without changing the bitmap.
                scrollScale = cropContainer.width / 24f
                onPreviewReady(null)
                var photo: Bitmap? = photoData.photo
                // With a mask, the crop controller gets a blurred-mask preview built without
                // rotation; otherwise it gets the raw photo.
                if (photoData.mask != null) photo = makePreviewBitmap(photoData.photo!!, photoData.mask!!, blurParams)
                if (cropController != null) {
                    cropController!!.loadPhoto(photoData, photo)
                    cropController!!.setActive(true)
                    cropController!!.isVisible = true
                }
                cropButton?.text = Strings.acceptText()
                previewView.setInCropMode(true)
            }
        }
        // menuResId may have changed above, so the options menu is rebuilt before the subclass
        // hook runs.
        activity?.invalidateOptionsMenu()
        onPreviewLoaded()
    }

    protected fun makePreviewBitmap(
        photo: Bitmap,
        mask: Bitmap,
        blurParams: BlurParams?,
    ): Bitmap {
        // blurUtil is created in onViewCreated; a call before that throws.
        val blurUtil = checkNotNull(blurUtil)
        var preparedMask = mask
        if (blurParams != null) {
            val blurredMask = blurUtil.blurWithSampling(mask, blurParams.blurRadius, blurParams.blurScale)
            // A null blur result falls back to the unblurred mask.
            if (blurredMask != null) preparedMask = blurredMask
        }
        val rotation =
            if (mode == Mode.MODE_CROP) {
                0
            } else {
                LandscapeRotation.rotationOf(photoData!!.landscapeInfo)
            }
        val previewBitmap = BitmapTransforms.rotateWithMask(rotation, photo, preparedMask)
        // Only the blurred intermediate is recycled; the caller's mask is left intact.
        if (preparedMask != mask) preparedMask.recycle()
        return previewBitmap
    }

    override fun releaseBitmaps() {
        // Fields are set to null after release so later code does not reach the recycled objects.
        if (previewBitmap != null) {
            previewBitmap!!.recycle()
            previewBitmap = null
        }
        previewView.release()
        if (cropController != null) {
            cropController!!.release()
            cropController = null
        }
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Orientation affects which horizon button is used, so placement is redone after the next
        // layout.
        ViewUtils.runWhenLaidOut(previewView) {
            setupHorizonButtons()
        }
        if (mode == Mode.MODE_CROP) {
            if (cropController != null) cropController!!.onConfigurationChanged(newConfig)
        } else if (mode == Mode.MODE_BLUR) {
            setupBlurButtons()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        menu.clear()
        // Order of choice: a set menuResId first; then, in crop mode, the controller's menu,
        // giving nothing if there is no controller or it returns 0; otherwise the empty menu.
        if (menuResId > 0) inflater.inflate(menuResId, menu) else if (mode == Mode.MODE_CROP) {
            if (cropController == null) return
            val resId = cropController!!.getMenuResId()
            if (resId > 0) inflater.inflate(resId, menu)
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val fragmentView = inflater.inflate(R.layout.preview_layout, container, false)
        // Cleared for each new view so that callbacks from this view's loads run.
        disposed = false
        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        previewView.setPreviewChanged(null)
        // Set right after super so that pending surface, location and load callbacks return early.
        disposed = true

        blurUtil?.dispose()

        cropController?.releaseCrop()
        // If initViews never created the GL view, there is nothing GL-related to release.
        if (!this::glView.isInitialized) return
        // The GL view is detached from its parent, and the renderer's thread controller, cast to
        // SurfaceOwner, is marked released before the host and models are disposed.
        val parent = glView.parent as ViewGroup
        parent.removeView(glView)
        (glView.renderer.threadController as SurfaceOwner).setReleased(true)

        if (this::landscapeHost.isInitialized) {
            // The resize listener was added only if setupLandscapeHost ran, and that method also
            // set stageActive.
            if (stageActive) glView.renderer.stage?.onResize?.remove(stageResizeListener)
            landscapeHost.dispose()
        }
        if (this::momentModel.isInitialized) momentModel.dispose()
        if (this::location.isInitialized) location.dispose()
        glView.dispose()
        stageActive = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            goForward()
        } else if (item.itemId == R.id.accept) {
            acceptChanges()
        } else {
            // Other ids are left to other handlers.
            return false
        }
        return true
    }

    public override fun onStart() {
        super.onStart()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Requests insets again so that the listener set in initViews updates the preview
            // view.
            previewView.requestApplyInsets()
        }
    }

    public override fun onStop() {
        // Horizon mode writes the current level to file each time the fragment stops.
        if (mode == Mode.MODE_HORIZON_LEVEL && photoData != null) {
            saveHorizonLevel(true)
            val viewManifest = photoData!!.landscapeInfo.getManifest().getDefaultView()
            AppLog.info(logTag, "onStop: level=%d", viewManifest.getHorizonLevel())
        }
        super.onStop()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // initViews runs before the mode layouts are inflated into cropContainer.
        initViews(view)
        val layoutInflater = getLayoutInflater()
        if (mode == Mode.MODE_BLUR) {
            layoutInflater.inflate(R.layout.blur_configuration_layout, cropContainer, true)
            setupBlurButtons()
        } else if (mode == Mode.MODE_CROP) {
            // Logs an analytics event only when the prefs allow tracking.
            if (prefs!!.trackEvents) Analytics.instance.logEvent("dse_crop", null)
            layoutInflater.inflate(R.layout.cut_frame_fragment, cropContainer, true)
            cropController = CropController(this)
            cropController!!.setAnimated(false)
            cropController!!.attachTo(cropContainer)
            cropButton = cropContainer.findViewById<Button>(R.id.button)
            cropButton?.setOnClickListener(
                View.OnClickListener {
                    // Clicks are ignored until photo data is loaded.
                    if (photoData == null) return@OnClickListener
                    finishEditing()
                },
            )
        }
        onSetupMenu()
        // Created last; makePreviewBitmap requires it.
        blurUtil = BlurUtil(activity)
    }

    override val isWantSky: Boolean
        get() {
            // Defaults to true before photo data is loaded.
            if (photoData != null) {
                return photoData!!.landscapeInfo.getManifest().getDefaultView().getWantSky()
            }
            return true
        }

    override val isPreviewReady: Boolean
        get() = if (mode != Mode.MODE_PREVIEW) super.isPreviewReady else hasPreview()

    /**
     * Hook called at the end of onPhotoDataLoaded.
     */
    protected open fun onPreviewLoaded() {}

    /**
     * Hook run before leaving whenever there are changes, from accept, forward and back.
     */
    protected open fun beforeLeaving() {}

    /**
     * blurRadius holds the scaled radius from onPhotoDataLoaded and blurScale the manifest's mask
     * blur scale; both go to blurWithSampling.
     */
    class BlurParams(var blurRadius: Float, var blurScale: Float)

    /**
     * The value in mode selects layout, buttons, menu, title and gesture handling across the
     * fragment.
     */
    enum class Mode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR,
    }
}
