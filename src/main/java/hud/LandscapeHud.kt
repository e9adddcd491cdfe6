/*
 * Assembles the HUD controls on top of the stage: the swipe area with the header at top-left, the
 * LIVE button below it, the time bar along the bottom and the hint centred above the bar. It sizes
 * itself to the stage when attached and on every stage resize. doLayout positions the children and
 * then fires onAfterLayout, so attached controls such as ButtonController can place themselves.
 * The LIVE button is visible whenever the moment is not live, and pressing it sets the moment's
 * time to null.
 */
package hud

import app.landscape.LandscapeViewModel
import header.HeaderPanel
import moment.MomentModel
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.HudReadConflict
import rs.lib.gl.ui.TextLabel
import rs.lib.gl.ui.UiControl
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.gl.stage.LandscapeHostTouchController
import yo.lib.gl.ui.timeBar.TimeBar

/**
 * The controls over the landscape; it covers the stage, with the header at its top, the LIVE
 * button (while the moment is not live) under it, a hint text and the time bar at its bottom.
 */
class LandscapeHud(momentModel: MomentModel, private val landscapeContext: LandscapeViewModel) : UiControl() {
    private val header = HeaderPanel(momentModel)
    private val swipeHud = SwipeHud(header)
    private val moment = momentModel.getMoment()
    private val touchController = LandscapeHostTouchController(moment)
    private val liveButton = Button()
    private val timeBar = TimeBar()
    private val hint = TextLabel()
    private val readConflict = HudReadConflict()
    private val onAfterLayout = Signal<Event>()
    private val onStageResize = EventListener<Event> { setSize(stage.getWidth().toFloat(), stage.getHeight().toFloat()) }
    /**
     * invalidate() asks for a new layout after the LIVE button shows or hides.
     */
    private val onMomentChange = EventListener<Event> {
        liveButton.isVisible = !moment.isLive()
        invalidate()
    }

    init {
        name = "hud"
        addChild(swipeHud)
        liveButton.name = "live"
        liveButton.setText("LIVE")
        liveButton.isVisible = false
        liveButton.onPress.add { moment.setTime(null) }
        addChild(liveButton)
        addChild(timeBar)
        hint.name = "hint"
        addChild(hint)
        moment.onChange.add(onMomentChange)
    }

    fun getHeader() = header

    fun getLandscapeContext() = landscapeContext

    fun getSwipeHud() = swipeHud

    fun getTimeHint() = swipeHud

    fun getHudPanel() = this

    fun getLiveButton(): UiControl? = liveButton

    fun getLiveButtonView() = liveButton

    fun getTimeBarHolder() = this

    fun getTimeBar() = timeBar

    fun getTouchController() = touchController

    fun getReadConflict() = readConflict

    fun getHudReadConflict() = readConflict

    fun getBottomBar() = this

    fun getLocationPanel() = this

    fun createButton() = ButtonController(this)

    fun getCollection() = CollectionSource(this)

    fun getOnAfterLayout() = onAfterLayout

    fun setHintText(text: String) = hint.setText(text)

    override fun doStageAdded() {
        super.doStageAdded()
        stage.onResize.add(onStageResize)
        // Passing null works because the listener ignores its event; this sizes the HUD to the
        // stage right away rather than at the first resize.
        onStageResize.onEvent(null)
    }

    override fun doStageRemoved() {
        stage.onResize.remove(onStageResize)
        moment.onChange.remove(onMomentChange)
    }

    override fun doLayout() {
        val scale = stage.uiManager.scale
        val margin = 8 * scale
        swipeHud.x = margin
        swipeHud.y = margin
        swipeHud.validate()
        liveButton.validate()
        liveButton.x = margin
        liveButton.y = swipeHud.y + swipeHud.height + margin
        // For example, with height 1920 and scale 2, the bar is 80 tall at y 1840, and the hint
        // ends 16 pixels above it.
        timeBar.setSize(width, 40 * scale)
        timeBar.y = height - timeBar.height
        hint.validate()
        hint.x = (width - hint.width) / 2
        hint.y = timeBar.y - hint.height - margin
        // Dispatched last, after every child has its final position.
        onAfterLayout.dispatch(Event())
    }
}
