/*
 * Binds a landscape host to the view model and keeps its render settings, parallax rotation and
 * play state in step with the app options and an optional parallax source. attach builds the UI
 * theme and the host and subscribes to landscape switches and parallax changes. It then posts to
 * the clock thread, which applies the options and subscribes to their changes; detach marks the
 * controller disposed and removes those subscriptions. Settings and parallax updates are queued
 * onto the host's thread controller rather than applied on the calling thread. A parallax source
 * must be set before attach to be wired in, and host-dependent calls need attach first.
 */
package app.landscape

import android.app.Activity
import android.content.Context
import android.content.Intent
import core.AppComponents
import app.logging.AppLog
import engine.Engine
import settings.FeatureUtils
import app.landscape.LandscapeViewModel
import parallax.ParallaxSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import runtime.MpRunnable
import platform.Clock
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.gl.stage.LandscapeHost
import yo.lib.model.repository.Options
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHostEvent
import yo.lib.mp.gl.landscape.core.LandscapeView

abstract class LandscapeController(private val viewModel: LandscapeViewModel) {
    @JvmField
    protected var disposed = false
    /**
     * Created in attach; any call that reaches host before attach throws.
     */
    lateinit var host: LandscapeHost
    private var started = false
    private var landscape: Landscape? = null
    private var parallaxSource: ParallaxSource? = null
    /**
     * Nesting depth of pause calls: pause increments it and resume decrements it, and play resumes
     * only when it falls to zero or below. Example: pause, pause, resume leaves 1 with play off,
     * and a second resume reaches 0 and sets play on.
     */
    private var pauseCount = 0
    private val hostEventHandler = HostEventHandler()

    private val optionsListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Change events that arrive after detach are dropped so they never touch the host.
            if (disposed) return
            applyRenderSettings()
        }
    }

    /**
     * Options are read on the calling thread and captured, then the view model is changed in a
     * task queued on the host's thread, and onSettingsApplied runs only after all three values are
     * set.
     */
    private fun applyRenderSettings() {
        val options = Engine.getInstance().getOptions()
        val hq = FeatureUtils.isHighQuality()
        val isMagicParallax = options.getBoolean("photo_landscape_magic_parallax") && FeatureUtils.isMagicParallaxSupported()
        val userParallax = options.getUserParallax()
        host.threadController.queueEvent(object : MpRunnable {
            override fun run() {
                val viewModel = host.context
                viewModel.setHighQuality(hq)
                viewModel.setMagicParallax(isMagicParallax)
                viewModel.userParallax = userParallax
                onSettingsApplied()
            }
        })
    }

    fun getViewModel(): LandscapeViewModel {
        return viewModel
    }

    protected abstract fun onSettingsApplied()

    protected abstract fun onLandscapeSwitched()

    /**
     * With parallax disabled the rotation is reset to zero even while paused; while enabled it
     * only follows the source during play, so a paused host keeps its last rotation.
     */
    private fun updateParallax() {
        val parallaxSource = checkNotNull(parallaxSource)
        val parallax = parallaxSource.getParallax()
        val showParallax = host.context.isParallaxEnabled()
        if (!showParallax) {
            applyParallaxRotation(0f, 0f)
            return
        }
        if (!host.isPlay) return
        applyParallaxRotation(parallax.x, parallax.y)
    }

    open fun attach(landscape: Landscape) {
        started = true
        // The renderer's stage must already exist, or this throws.
        val stage: Stage = checkNotNull(viewModel.renderer.stage)
        val uiManager = stage.uiManager
        val theme = LandscapeTheme(uiManager)
        uiManager.setTheme(theme)
        viewModel.mediumFontStyle = theme.getMediumFontStyle()
        viewModel.smallFontStyle = theme.getSmallFontStyle()
        host = LandscapeHost(viewModel)
        host.landscape = landscape
        host.onLandscapeSwitch.add(landscapeSwitchListener)
        // Local copy lets the mutable property be used as non-null below.
        val parallaxSource = parallaxSource
        if (parallaxSource != null) {
            updateParallax()
            parallaxSource.onParallaxChange.add(parallaxListener)
        }

        // Applying options and subscribing to their changes run later on the clock thread, not
        // inside attach.
        Clock.threadController.post {
            // A detach before this runs leaves the options unsubscribed.
            if (disposed) return@post
            applyRenderSettings()
            Options.read.onChange.add(optionsListener)
        }
    }

    open fun detach() {
        disposed = true
        // Without attach the lateinit host was never set, so touching it here would throw.
        if (started) {
            host.onLandscapeSwitch.remove(landscapeSwitchListener)
            parallaxSource?.let {
                it.onParallaxChange.remove(parallaxListener)
                parallaxSource = null
            }
            // The options listener is only added in the posted block, which may not have run yet.
            if (Options.read.onChange.hasListener(optionsListener)) {
                Options.read.onChange.remove(optionsListener)
            }
        }
        landscape?.let {
            it.onHostEvent.remove(hostEventHandler)
            this.landscape = null
        }
    }

    private val landscapeSwitchListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // The handler moves from the previous landscape to the new one, so only the current
            // landscape's host events are handled.
            landscape?.let {
                it.onHostEvent?.remove(hostEventHandler)
            }
            landscape = host.landscape
            landscape?.let {
                it.onHostEvent?.add(hostEventHandler)
            }
            onLandscapeSwitched()
        }
    }

    fun resume() {
        // Must be called on the host's thread.
        host.threadController.checkThread()
        pauseCount--
        if (pauseCount <= 0) {
            host.isPlay = true
        }
    }

    fun pause() {
        if (pauseCount >= 0) {
            host.isPlay = false
        }
        pauseCount++
    }

    fun setParallaxSource(parallaxSource: ParallaxSource?) {
        this.parallaxSource = parallaxSource
    }

    fun applyParallaxRotation(absX: Float, absY: Float) {
        val view: LandscapeView = host.landscape.view
        // A view with zero width is skipped, and a view that animates its own parallax is left
        // alone.
        if (view.width == 0) {
            return
        }
        if (!view.isOwnParallaxAnimation()) {
            view.setParallaxRotation(absX, absY)
        }
    }

    private val parallaxListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // The update is queued onto the stage model's thread so updateParallax runs there, not
            // on the source's thread.
            host.context.getStageModel().getThreadController().queueEvent(ParallaxUpdateTask(this@LandscapeController))
        }
    }

    private class ParallaxUpdateTask(private val controller: LandscapeController) : MpRunnable {
        override fun run() {
            controller.updateParallax()
        }
    }

    class HostEventHandler : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Assumes every event is a LandscapeHostEvent; anything else fails the cast.
            val event = e as LandscapeHostEvent
            AppLog.info("onLandscapeHostEvent(), e.type=" + event.type)
            val context: Context = AppComponents.get().context

            if (event.type == "openAlarmClock") {
                val intent = Intent(context, AlarmListActivity::class.java)
                // CLEAR_TOP reuses an existing alarm list activity and drops the activities above
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (context !is Activity) {
                    // Android requires NEW_TASK to start an activity from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            }
        }
    }
}
