/*
 * Tracks which landscape items are picked in action mode and publishes results through signals and
 * observable values. startActionMode begins a pick and onItemSelected toggles further ones.
 * updateMenuItems then decides which of DELETE, SHARE, EDIT and PROPERTIES the ActionModeState
 * enables. Menu clicks arrive through itemActionListener. Delete first posts a ChoiceState, and
 * onDeleteConfirmed runs the deletion in a BackgroundTask. onItemsChanged then emits row changes,
 * an optional scroll request and deletedItemsEvent. setEditController and setCategoryItemMap must
 * be called before edit, properties or any category lookup, and dispose detaches all listeners.
 */
package app.landscape.actionmode

import android.content.Context
import androidx.lifecycle.LiveData
import app.landscape.cover.LandscapeShareHelper
import core.AppContext
import diagnostics.CrashReporter
import data.EventLiveData
import data.LandscapeInfoUpdater
import i18n.Strings
import landscape.model.ActionModeState
import landscape.model.CategoryViewItem
import landscape.model.ItemChange
import landscape.model.LandscapeItem
import landscape.model.ScrollRequest
import menu.ActionModeMenuListener
import config.ExtraParamsStore
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.task.BackgroundTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import state.ActivityRequest
import state.ChoiceState

/**
 * Responsible for landscape item action mode.
 */
class ActionModeController {
    /**
     * Dispatched once per finished delete with only the items actually deleted, and never with an
     * empty list.
     */
    val deletedItemsEvent = Signal<List<LandscapeItem>>()
    /**
     * Carries per-row updates and removals so the list can refresh single rows.
     */
    var itemChangeEvent = Signal<ItemChange>()
    private lateinit var editController: EditLandscapeController
    /**
     * Holds the pick in pick order; index 0 is the item that edit, properties, share and the
     * single-item delete prompt act on.
     */
    private val pickedItems: MutableList<LandscapeItem> = ArrayList()
    /**
     * Maps category id to its view item, used to find an item's row index; the "native" entry also
     * gets removal events.
     */
    private var categoryItemMap: Map<String, CategoryViewItem> = emptyMap()
    private val actionModeState = ObservableValue(ActionModeState(false))
    private val scrollRequests = EventLiveData<ScrollRequest>()
    private val confirmDialogState = ObservableValue<ChoiceState?>(null)
    private var resultListener: Function1<ActionModeState, Unit>? = null
    /**
     * Compared with deleted item ids to request a highlighted scroll to that item's category.
     */
    private var activeLandscapeId: String? = null
    /**
     * Non-null while a delete runs; onDeleteConfirmed checks it is null, so a second confirm
     * before doFinish throws.
     */
    private var deleteTask: Task? = null
    val progressState = ObservableValue(false)
    val shareEvent = Signal<ActivityRequest>()
    /**
     * Each menu action delegates to one private method; this object is handed out by
     * getItemActionListener.
     */
    private val itemActionListener: ActionModeMenuListener = object : ActionModeMenuListener {
        override fun onEditClick() {
            editPickedItem()

    }

    override fun onDeleteClick() {
            showDeleteConfirm()

    }

        override fun onPropertiesClick() {
            openItemProperties()

    }

        override fun onDeselectAll() {
            deselectAll()

    }

        override fun onShareClick() {
            shareSelectedItem()
        }
    }

    /**
     * State 1 means action mode started and 2 means stopped, which unpicks all items. Any other
     * value leaves action mode, but only while it is active.
     */
    private fun onStateChanged(state: Int) {
        // Deselecting comes before the active check, so a stop clears picks even when the state is
        // already inactive.
        if (state == 2) deselectAll()
        if (!actionModeState.value.isActive) return
        if (state != 1 && state != 2) {
            exitActionMode()
        }
    }

    private fun showDeleteConfirm() {
        CrashReporter.info(TAG, "onDeleteItemClick")
        // Two picks give the plural prompt; a single pick titled "Sea" gives: Delete landscape
        // "Sea"?
        val confirmMessage: String =
            if (pickedItems.size > 1) Strings.get("Delete landscapes?") else Strings.format("Delete landscape \"{0}\"?", pickedItems[0].title)
        // Only the dialog is requested here, and the deletion waits for onDeleteConfirmed.
        val choiceState = ChoiceState(true)
        choiceState.message = confirmMessage
        confirmDialogState.value = choiceState
    }

    /**
     * Unpicks all picked items and leaves action mode.
     */
    private fun deselectAll() {
        for (item in pickedItems) {
            item.isPicked = false
            // Each picked item's category must be in categoryItemMap or checkNotNull throws; an
            // item no longer listed there gets no update event.
            val viewItem = checkNotNull(categoryItemMap[item.categoryId])
            val i = viewItem.items.indexOf(item)
            if (i > -1) itemChangeEvent.dispatch(ItemChange.updated(i, item))
        }
        pickedItems.clear()
        actionModeState.value = ActionModeState(false)
    }

    private val appContext: Context
        get() = AppContext.getContext()

    private fun editPickedItem() {
        CrashReporter.info(TAG, "onEditItemClick")
        // Edit and properties act on the first pick only. updateMenuItems enables SHARE just
        // when exactly one item is picked.
        val item = pickedItems[0]
        editController.toggleSkyEditor(item)
        // Action mode ends right after the item is handed to the edit controller.
        exitActionMode()
    }

    private fun openItemProperties() {
        CrashReporter.info(TAG, "onOpenItemPropsClick")
        val item = pickedItems[0]
        editController.editProperties(item)
        exitActionMode()
    }

    private fun shareSelectedItem() {
        CrashReporter.info(TAG, "onShareItemClick")
        // Apart from reset, nothing in this class sets progressState back to false after a share.
        progressState.value = true
        val request = ActivityRequest()
        request.requestCode = 1
        // Sharing needs landscapeInfo on the first pick; checkNotNull throws if it is absent.
        val landscapeInfo = checkNotNull(pickedItems[0].landscapeInfo)
        request.intent = LandscapeShareHelper.createShareIntent(appContext, landscapeInfo, ExtraParamsStore.extraParams())
        shareEvent.dispatch(request)
    }

    fun reset() {
        progressState.value = false
        actionModeState.value = ActionModeState(false)
    }

    fun onActionModeStarted() {
        onStateChanged(1)
    }

    fun startActionMode(position: Int, viewItem: LandscapeItem) {
        viewItem.isPicked = true
        // Starting action mode replaces any earlier pick with this single item.
        pickedItems.clear()
        pickedItems.add(viewItem)
        CrashReporter.info(TAG, "onStartActionMode: picked " + viewItem.id)
        val state = ActionModeState(true)
        // The menu is computed before the state is published, so observers see the final enabled
        // set.
        updateMenuItems(state)
        actionModeState.value = state
        itemChangeEvent.dispatch(ItemChange.updated(position, viewItem))
    }

    // Enables or disables the menu items that fit the current pick.
    private fun updateMenuItems(state: ActionModeState) {
        // EDIT and PROPERTIES stay enabled only for a single pick from the "author" category.
        // Any other pick disables them.
        var isAuthorPick = pickedItems.isNotEmpty() && "author" == pickedItems[0].categoryId
        if (pickedItems.isNotEmpty()) {
            state.menu.enable(ActionModeState.DELETE)
        }
        // Example: one pick from "author" keeps all four enabled, one pick from "native" keeps
        // DELETE and SHARE, and two "author" picks keep only DELETE.
        if (pickedItems.size == 1) {
            state.menu.enable(ActionModeState.SHARE)
            state.menu.enable(ActionModeState.EDIT)
            state.menu.enable(ActionModeState.PROPERTIES)
        } else {
            state.menu.disable(ActionModeState.EDIT)
            state.menu.disable(ActionModeState.PROPERTIES)
            state.menu.disable(ActionModeState.SHARE)
        }
        if (!isAuthorPick) {
            state.menu.disable(ActionModeState.EDIT)
            state.menu.disable(ActionModeState.PROPERTIES)
        }
        resultListener?.invoke(state)
    }

    fun setEditController(editLandscapeController: EditLandscapeController) {
        editController = editLandscapeController
    }

    fun setCategoryItemMap(landscapeCategoryViewItemMap: Map<String, CategoryViewItem>) {
        categoryItemMap = landscapeCategoryViewItemMap
    }

    fun setActiveLandscapeId(id: String?) {
        activeLandscapeId = id
    }

    fun dispose() {
        // Copied to a local so the null check can smart-cast the mutable property.
        val deleteTask = deleteTask
        if (deleteTask != null) {
            deleteTask.onFinishSignal.removeAll()
            this.deleteTask = null
        }
        itemChangeEvent.removeAll()
        progressState.removeAll()
        actionModeState.removeAll()
        shareEvent.removeAll()
        confirmDialogState.removeAll()
        deletedItemsEvent.removeAll()
    }

    fun exitActionMode() {
        CrashReporter.info(TAG, "exitActionMode")
        // Only the state flips here; picks stay in pickedItems until deselectAll or a new
        // startActionMode.
        actionModeState.value = ActionModeState(false)
    }

    fun getActionModeState(): ObservableValue<ActionModeState> {
        return actionModeState
    }

    fun getScrollRequests(): LiveData<ScrollRequest> {
        return scrollRequests
    }

    fun getConfirmDialogState(): ObservableValue<ChoiceState?> {
        return confirmDialogState
    }

    fun getItemActionListener(): ActionModeMenuListener {
        return itemActionListener
    }

    fun onItemSelected(position: Int, item: LandscapeItem) {
        // Non-selectable items are ignored entirely, with no change event.
        if (!item.isSelectable) return
        // Toggles the pick: a picked item is unpicked and removed, an unpicked one is picked and
        // appended.
        item.isPicked = !item.isPicked
        if (item.isPicked) {
            pickedItems.add(item)
        } else {
            pickedItems.remove(item)
        }
        CrashReporter.info(TAG, "onActionModeSelectItem: picked " + pickedItems.size)
        if (!pickedItems.isEmpty()) {
            // The current state object is updated in place and then assigned back.
            val state = checkNotNull(actionModeState.value)
            updateMenuItems(state)
            actionModeState.value = state
        }
        itemChangeEvent.dispatch(ItemChange.updated(position, item))
        // Unpicking the last item ends action mode with a new inactive state; otherwise
        // exitActionMode runs if the recomputed menu reports inactive.
        if (pickedItems.isEmpty()) {
            actionModeState.value = ActionModeState(false)
        } else if (!actionModeState.value.menu.isActive) {
            exitActionMode()
        }
    }

    fun onDeleteConfirmed() {
        CrashReporter.info(TAG, "onDeleteConfirmed")
        progressState.value = true
        check(deleteTask == null)
        val task = object : BackgroundTask() {
            private var deletableItems: List<LandscapeItem>? = null
            private var nonDeletableItems: List<LandscapeItem>? = null
            // doRun performs the deletions and only records the two result lists, which doFinish
            // then applies.
            override fun doRun() {
                CrashReporter.info(TAG, "doRun: delete " + pickedItems.size + " items")
                val deletableItems: MutableList<LandscapeItem> = ArrayList(pickedItems.size)
                val nonDeletableItems = ArrayList<LandscapeItem>()
                splitDeletableItems(deletableItems, nonDeletableItems)
                this.deletableItems = deletableItems
                this.nonDeletableItems = nonDeletableItems
            }

            override fun doFinish(event: TaskEvent) {
                // Both lists are assigned in doRun, so these checks hold once doRun has completed.
                val nonDeletableItems = checkNotNull(nonDeletableItems)
                val deletableItems = checkNotNull(deletableItems)
                onItemsChanged(nonDeletableItems, deletableItems)
                deleteTask = null
            }
        }

        task.start()
        deleteTask = task
    }

    private fun onItemsChanged(nonDeletableItems: List<LandscapeItem>, deletableItems: List<LandscapeItem>) {
        progressState.value = false
        for (item in nonDeletableItems) {
            item.isPicked = false
            val category = checkNotNull(categoryItemMap[item.categoryId])
            val index = category.items.indexOf(item)
            // The index may be -1 if the item is no longer listed. It is dispatched without a
            // check here, unlike in deselectAll.
            itemChangeEvent.dispatch(ItemChange.updated(index, item))
        }
        for (item in deletableItems) {
            val category = checkNotNull(categoryItemMap[item.categoryId])
            item.isPicked = false
            val index = category.items.indexOf(item)
            // The index is taken before the item leaves category.items, so it names the row the
            // item occupied, e.g. removed(3) for the fourth row.
            val change = ItemChange.removed(index, item)
            category.items.remove(item)
            itemChangeEvent.dispatch(change)
            // report the removal to the native category too, if the item is installed there
            val nativeCategory: CategoryViewItem? = categoryItemMap["native"]
            if (nativeCategory != null) {
                // Only an installed native entry with the same id gets a removal event, at its own
                // index in that category.
                val i = nativeCategory.items.indexOfFirst { it.isInstalled && it.id == item.id }
                if (i != -1) {
                    val nativeItem = nativeCategory.items[i]
                    itemChangeEvent.dispatch(ItemChange.removed(i, nativeItem))
                }
            }
            // Deleting the active landscape asks the UI to scroll to and highlight the item's
            // category.
            if (item.id == activeLandscapeId) {
                val scrollRequest = ScrollRequest(category.categoryId)
                scrollRequest.highlight = true
                scrollRequests.emit(scrollRequest)
            }
        }
        // Action mode ends after every change is dispatched, whether or not any delete succeeded.
        exitActionMode()
        if (deletableItems.isNotEmpty()) {
            deletedItemsEvent.dispatch(deletableItems)
        }
    }

    private fun splitDeletableItems(deletableItems: MutableList<LandscapeItem>, nonDeletableItems: MutableList<LandscapeItem>) {
        for (item in pickedItems) {
            // Each picked item is tried in order, and the boolean result sorts it into the
            // deletable or the non-deletable list.
            val deleted = LandscapeInfoUpdater.deleteLandscape(item)
            CrashReporter.info(TAG, "deletePickedItems " + item.id + " deleted " + deleted)
            if (deleted) deletableItems.add(item) else nonDeletableItems.add(item)
        }
    }

    fun onActionModeStopped() {
        onStateChanged(2)
    }

    companion object {
        private const val TAG = "ActionModeController"
    }
}
