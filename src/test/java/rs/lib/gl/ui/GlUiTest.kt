/*
 * Tests GL UI widgets on a Stage: IconTextField layout, SkinnedContainer skin choice, and how a
 * Slider looks when disabled. Each widget is added to the shared stage, and validate() runs the
 * pending layout, so sizes are read only after validate.
 */
package rs.lib.gl.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadController
import ui.UiManager

@RunWith(RobolectricTestRunner::class)
class GlUiTest {
    private val stage = Stage(UiManager(1f), ThreadController.main)

    @Test
    fun iconTextFieldLaysOutAgainWhenItsTextChanges() {
        val icon = ColorBox().apply { setSize(10f, 30f) }
        val field = IconTextField(icon, TextLabel())
        field.setSpacing(5f)
        field.setText("a")
        stage.addChild(field)
        stage.validate()
        val label = field.txt
        val narrow = field.width
        // Width is icon 10 plus spacing 5 plus the label's width.
        assertEquals(10f + 5f + label.width, narrow, 0.01f)
        assertEquals(15f, label.x, 0.01f)
        // The label is centered vertically in the 30 high icon.
        assertEquals((30f - label.height) / 2, label.y, 0.01f)
        field.setText("a much longer text")
        stage.validate()
        assertTrue(field.width > narrow)
        // A text change marks the field for layout again; after validate the same sum holds with
        // the wider label.
        assertEquals(10f + 5f + label.width, field.width, 0.01f)
    }

    @Test
    fun skinFollowsPressAndFocus() {
        val up = ColorBox()
        val down = ColorBox()
        val focused = ColorBox()
        val container = SkinnedContainer(null).apply {
            setSize(40f, 20f)
            setDefaultSkin(up)
            setDownSkin(down)
        }
        stage.addChild(container)
        assertSame(up, container.getSkin())
        container.isPressed = true
        assertSame(down, container.getSkin())
        container.setFocusedSkin(focused)
        container.setFocused(true)
        // Focus wins over the pressed skin while both hold.
        assertSame(focused, container.getSkin())
        container.setFocused(false)
        container.isPressed = false
        stage.validate()
        assertSame(up, container.getSkin())
        // Only the current skin is a child, and it is sized to the container's 40 width.
        assertEquals(listOf(up), container.children)
        assertEquals(40f, up.width, 0.01f)
    }

    @Test
    fun aSliderDisabledOffTheStageShowsItOnTheStage() {
        val slider = Slider()
        slider.setEnabled(false)
        stage.addChild(slider)
        // The slider was disabled before it had a stage, and its second child shows the disabled
        // color 0x555555 once added.
        assertEquals(0x555555, (slider.children[1] as ColorBox).color)
    }
}
