package glview

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TouchEvent

/**
 * The GL view of a landscape screen. Its touches reach the stage as TouchEvents, on the GL thread.
 */
class LandscapeGlView(context: Context?) : GLSurfaceView(context) {
    val renderer = GlRenderer(getContext())

    /**
     * Each touch of the view, on the main thread.
     */
    @JvmField
    val onGlTouch = Signal<Event>()

    val surfaceCreated: Signal<Event>
        get() = renderer.surfaceCreated

    init {
        // Sets a GLES 2 context; this has to come before setRenderer.
        setEGLContextClientVersion(2)
        setRenderer(renderer)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Other actions, such as a second finger, are left unhandled by returning false.
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> TouchEvent.BEGAN
            MotionEvent.ACTION_MOVE -> TouchEvent.MOVE
            // Cancel ends the touch like a lift, so a drag never stays open.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> TouchEvent.END
            else -> return false
        }
        val touch = TouchEvent(type, event.x, event.y)
        onGlTouch.dispatch(touch)
        // The stage is reached only on the GL thread, and may still be null there.
        renderer.threadController.post { renderer.stage?.dispatchTouch(touch) }
        return true
    }

    fun dispose() {
        // Stage disposal is queued on the GL thread before the view pauses.
        renderer.threadController.post { renderer.stage?.dispose() }
        onPause()
    }
}
