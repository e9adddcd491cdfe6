/*
 * Tests the display tree: child order and parent links, touch dispatch to interactive objects, and
 * point transforms through position, scale, rotation and pivot. box makes a 100 by 100 interactive
 * ColorBox that records its name and touch phase in heard and marks each touch consumed or not.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.thread.ThreadController
import ui.UiManager

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    private val stage = Stage(UiManager(1f), ThreadController.main)

    private fun box(x: Float, y: Float, heard: MutableList<String>, consume: Boolean) = ColorBox().apply {
        setSize(100f, 100f)
        this.x = x
        this.y = y
        isInteractive = true
        onMotion.add { e ->
            val touch = e as TouchEvent
            heard.add("$name " + if (touch.isBegan) "began" else if (touch.isMove) "move" else "end")
            touch.consumed = consume
        }
    }

    @Test
    fun childOrderIsDrawingOrderAndAParentHasEachChildOnce() {
        val a = ColorBox()
        val b = ColorBox()
        val c = ColorBox()
        val first = Container()
        first.addChild(a)
        first.addChild(b)
        // Inserting at 0 puts c before a and b.
        first.addChildAt(c, 0)
        assertEquals(listOf(c, a, b), first.children)
        // Adding b to another container takes it out of first.
        val second = Container().apply { addChild(b) }
        assertEquals(listOf(c, a), first.children)
        assertSame(second, b.parent)
        first.removeChild(a)
        assertNull(a.parent)
        stage.addChild(first)
        // Adding the root to the stage gives every descendant the stage; removing the root clears
        // it.
        assertSame(stage, c.stage)
        stage.removeChild(first)
        assertNull(c.stage)
    }

    @Test
    fun aTouchGoesToTheTopmostInteractiveObjectUnderItAndStaysWithIt() {
        val heard = ArrayList<String>()
        val below = box(0f, 0f, heard, true).apply { name = "below" }
        val above = box(50f, 0f, heard, true).apply { name = "above" }
        val parent = box(0f, 200f, heard, true).apply { name = "parent" }
        val child = box(10f, 10f, heard, false).apply { name = "child" }
        parent.addChild(child)
        listOf(below, above, parent).forEach { stage.addChild(it) }
        // At (60, 10) both below (0 to 100) and above (50 to 150) are hit; above was added later,
        // so it is on top and gets the touch.
        stage.dispatchTouch(TouchEvent(TouchEvent.BEGAN, 60f, 10f))
        // The move lies only over below, but the touch stays with above until it ends.
        stage.dispatchTouch(TouchEvent(TouchEvent.MOVE, 10f, 10f))
        stage.dispatchTouch(TouchEvent(TouchEvent.END, 10f, 10f))
        stage.dispatchTouch(TouchEvent(TouchEvent.BEGAN, 20f, 10f))
        // At (20, 220) child, placed at (10, 10) inside parent at (0, 200), is hit first; it does
        // not consume, so parent also gets the began.
        stage.dispatchTouch(TouchEvent(TouchEvent.BEGAN, 20f, 220f))
        // No object lies at (500, 500), so nothing is heard.
        stage.dispatchTouch(TouchEvent(TouchEvent.BEGAN, 500f, 500f))
        // A hitRect widens below's touch area to 600 by 600, so the same point now reaches it.
        below.hitRect = Rectangle(0f, 0f, 600f, 600f)
        stage.dispatchTouch(TouchEvent(TouchEvent.BEGAN, 500f, 500f))
        assertEquals(listOf("above began", "above move", "above end", "below began", "child began", "parent began", "below began"), heard)
    }

    @Test
    fun globalAndLocalPointsFollowPositionScaleRotationAndPivot() {
        val outer = Container().apply {
            x = 100f
            y = 50f
            scaleX = 2f
            scaleY = 2f
        }
        val inner = Container().apply {
            x = 10f
            rotation = (Math.PI / 2).toFloat()
            setPivotX(5f)
        }
        outer.addChild(inner)
        // Traced: (5, 3) minus pivot 5 is (0, 3); a quarter turn gives (-3, 0); plus inner x 10 is
        // (7, 0); scale 2 gives (14, 0); plus (100, 50) gives (114, 50).
        val global = inner.localToGlobal(Point(5f, 3f), Point())
        assertEquals(114f, global.x, 1e-3f)
        assertEquals(50f, global.y, 1e-3f)
        // globalToLocal reverses the same chain back to (5, 3).
        val local = inner.globalToLocal(global)
        assertEquals(5f, local.x, 1e-3f)
        assertEquals(3f, local.y, 1e-3f)
        stage.addChild(outer)
        stage.updateTransforms()
        // After updateTransforms, the first three world transform entries applied to (5, 3) give
        // the same x.
        assertEquals(global.x, inner.worldTransform[0] * 5f + inner.worldTransform[1] * 3f + inner.worldTransform[2], 1e-3f)
    }
}
