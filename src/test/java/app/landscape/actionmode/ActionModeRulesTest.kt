/*
 * Tests the rules that ActionModeController keeps between the picked landscape items and its
 * state: which menu actions are enabled, when action mode ends, and what the delete confirmation
 * says. The same file also tests that OptionPickerModel hides after a pick unless keepOpen is set,
 * and that LandscapeMigrationController reports progress and refuses a second start. The
 * controller tests share one fixture: an "author" category with two items and a "native" category
 * with one. Picks in those tests go through startActionMode, onItemSelected and the item action
 * listener, and each result is read back from getActionModeState().
 */
package app.landscape.actionmode

import androidx.lifecycle.MutableLiveData
import landscape.model.ActionModeState
import landscape.model.CategoryViewItem
import landscape.model.LandscapeItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import state.MigrationProgress

/**
 * The rules that action mode and its models rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ActionModeRulesTest {
    /**
     * Both author items are built with the category's id, so the controller has two items in one
     * category and can be picked across categories together with native's single item.
     */
    private val author = CategoryViewItem("author", "Mine").apply { listOf("a", "b").forEach { items.add(LandscapeItem("file:///x/$it.yla", id)) } }
    private val native = CategoryViewItem("native", "Landscapes").apply { items.add(LandscapeItem("ocean", id)) }
    /**
     * Every controller test depends on this map being set before its first pick.
     */
    private val controller = ActionModeController().apply { setCategoryItemMap(mapOf("author" to author, "native" to native)) }
    /**
     * Keeps ALL's order, so a result equal to ALL.toList() means every action is enabled.
     */
    private fun enabled() = ActionModeState.ALL.filter { controller.getActionModeState().value.actions.hasAction(it) }

    @Test
    fun thePickDecidesTheMenuAndAnEmptyPickEndsActionMode() {
        // A single picked item enables every action; a second author pick leaves only DELETE, and
        // a pick from the native category keeps it at DELETE.
        controller.startActionMode(0, author.items[0])
        assertEquals(ActionModeState.ALL.toList(), enabled())
        controller.onItemSelected(1, author.items[1])
        assertEquals(listOf(ActionModeState.DELETE), enabled())
        controller.onItemSelected(0, native.items[0])
        assertEquals(listOf(ActionModeState.DELETE), enabled())
        // Deselecting all ends action mode and clears isPicked on the items of both categories.
        controller.getItemActionListener().onDeselectAll()
        assertFalse(controller.getActionModeState().value.isActive)
        assertTrue((author.items + native.items).none { it.isPicked })
        controller.startActionMode(0, native.items[0])
        // Picking the only picked item a second time unpicks it, and the empty pick ends action
        // mode.
        controller.onItemSelected(0, native.items[0])
        assertFalse(controller.getActionModeState().value.isActive)
        // With two author items picked, a delete click publishes a confirm dialog whose message is
        // plural.
        assertEquals("Delete landscapes?", run {
            controller.startActionMode(0, author.items[0]); controller.onItemSelected(1, author.items[1])
            controller.getItemActionListener().onDeleteClick(); controller.getConfirmDialogState().value!!.message
        })
    }

    @Test
    fun aSinglePickAgainEnablesItsMenuAndAStopOfActionModeUnpicksAll() {
        controller.startActionMode(0, author.items[0])
        // Selecting the second item twice toggles it off, leaving one pick, so the full menu
        // returns.
        controller.onItemSelected(1, author.items[1])
        controller.onItemSelected(1, author.items[1])
        assertEquals(ActionModeState.ALL.toList(), enabled())
        controller.onItemSelected(1, author.items[1])
        controller.onActionModeStopped()
        assertFalse(controller.getActionModeState().value.isActive)
        assertTrue(author.items.none { it.isPicked })
        // As when a share or an edit has left action mode before it stops.
        controller.startActionMode(0, native.items[0])
        controller.exitActionMode()
        controller.onActionModeStopped()
        assertFalse(native.items[0].isPicked)
    }

    @Test
    fun theOptionPickerClosesOnAPickUnlessKeptOpen() {
        val model = OptionPickerModel().apply { title = "Paris" }
        // With title "Paris", initState lists the title and then a second entry, compared by their
        // toString().
        model.initState()
        assertEquals(listOf("Paris", "Everywhere I go"), model.dialogState.value.items.map { it.toString() })
        // Without keepOpen, a pick hides the dialog, marks pendingApply and publishes the picked
        // entry's text.
        model.selectIndex(1)
        assertFalse(model.dialogState.value.visible)
        assertTrue(model.pendingApply)
        assertEquals("Everywhere I go", model.stateChanges.value.text)
        model.initState()
        // keepOpen is set on the live dialog state, so the pick keeps it visible and only records
        // selectedIndex 0.
        model.dialogState.value.keepOpen = true
        model.selectIndex(0)
        assertTrue(model.dialogState.value.visible)
        assertEquals(0, model.dialogState.value.selectedIndex)
    }

    @Test
    fun migrationRunsOnceAtATimeAndReportsItsProgress() {
        val progress = MutableLiveData<MigrationProgress>()
        val migration = LandscapeMigrationController().apply { setProgressViewState(progress) }
        // The first start reports RUNNING at once, and a second start while it runs throws.
        migration.startMigration()
        assertEquals(MigrationProgress.RUNNING, progress.value)
        assertTrue(runCatching { migration.startMigration() }.isFailure)
        // Polls for up to 5 s and idles the main looper between polls, so progress posted to the
        // main thread reaches the LiveData.
        val deadline = System.currentTimeMillis() + 5000
        while (progress.value != MigrationProgress.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertEquals(MigrationProgress.FINISHED, progress.value)
        // No landscapes were set up, so the finished migration has none to list.
        assertTrue(migration.migratedLandscapes.isEmpty())
    }
}
