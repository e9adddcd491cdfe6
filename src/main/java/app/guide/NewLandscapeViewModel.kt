/*
 * Builds the category list for the new-landscapes guide from the showcase repository and publishes
 * it through an observable. composeItemList turns each new, not yet notified group into its own
 * category, and pools the individually new landscapes of all other groups into one "newww"
 * category. It also records what was shown in pendingUpdate. A later onGuideFinish(false) marks
 * those landscapes and groups as notified, so composeItemList must run before that call for
 * anything to be marked.
 */
package app.guide

import androidx.lifecycle.ViewModel
import callbacks.Collector
import core.AppComponents
import app.logging.AppLog
import factory.ItemFactory
import landscape.LandscapeIds
import i18n.Strings
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObservableValue
import settings.FeatureUtils
import landscape.model.CategoryViewItem
import landscape.model.LandscapeItem
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel
import yo.lib.model.repository.YoRepository
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class NewLandscapeViewModel : ViewModel() {
    @JvmField
    val categories = ObservableValue<MutableList<CategoryViewItem>?>(null)
    /**
     * Items shown by the latest composeItemList that found anything; consumed and cleared by
     * commitPending.
     */
    private var pendingUpdate: PendingUpdate? = null
    @JvmField
    val itemSelectedEvent = ObservableValue<LandscapeItem?>(null)

    fun loadItems() {
        val showcaseRepository = YoRepository.showcaseRepository
        // When the showcase is already loaded, the list is published synchronously.
        if (showcaseRepository.showcaseModel.isLoaded) {
            categories.setValue(composeItemList())
        } else {
            showcaseRepository.readShowcaseDatabase()
            showcaseRepository.onReadShowcaseFinished.add(object : EventListener<Any?> {
                override fun onEvent(value: Any?) {
                    // The listener removes itself, so this path publishes at most once per
                    // loadItems call.
                    showcaseRepository.onReadShowcaseFinished.remove(this)
                    categories.setValue(composeItemList())
                }
            })
        }
    }

    fun selectItem(item: LandscapeItem) {
        itemSelectedEvent.setValue(item)
    }

    /**
     * Example: [newww, groupA] returns groupA's first id, while [newww] alone or [groupA, groupB]
     * returns the first category's first id.
     */
    fun getFirstLandscapeId(): String? {
        val items = categories.getValue()
        if (items.isNullOrEmpty()) return null
        val category = items[0]
        // The "newww" category comes first; skip it when other categories follow
        if (category.id != "newww" || items.size == 1) {
            // Index 0 exists because composeItemList adds only non-empty categories.
            return category.items[0].landscapeId
        }
        return items[1].items[0].landscapeId
    }

    private fun collectNewLandscapes(model: GroupModel, collector: Collector<LandscapeItem>) {
        for (landscape in model.serverModel.landscapes) {
            val info = LandscapeInfoCollection[LandscapeIds.toLandscapeId(landscape.id.toString())]
            // Only landscapes with a known LandscapeInfo that is new and not yet notified are
            // passed on.
            if (info == null || !info.isNew || info.isNotified) continue
            val item = ItemFactory.create("newww", landscape)
            collector.call(item)
        }
    }

    fun composeItemList(): MutableList<CategoryViewItem> {
        val start = System.currentTimeMillis()
        val result: MutableList<CategoryViewItem> = ArrayList()
        val category = CategoryViewItem("newww", Strings.get("Landscapes"))
        category.items = ArrayList()
        val showcaseRepository = YoRepository.showcaseRepository
        val showcaseModel = showcaseRepository.showcaseModel
        val update = PendingUpdate()
        AppLog.info("NewLandscapeViewModel", "composeItemList: processing %d groups", showcaseModel.groups.size)
        for (group in showcaseModel.groups) {
            val groupModel = group.localModel
            val id = group.groupId.toString()
            // A new, not notified group with landscapes becomes its own category; any other group
            // adds only its individually new landscapes to the pooled one.
            if (groupModel.isNew && !groupModel.isNotified && !group.serverModel.landscapes.isEmpty()) {
                val categoryItem = CategoryViewItem(id, Strings.get(group.serverModel.name))
                val items = categoryItem.items
                items.clear()
                items.addAll(buildLandscapeItems(id, group.serverModel.landscapes))
                result.add(categoryItem)
                // Only the group is recorded, so on commit its flag is set while its landscapes'
                // LandscapeInfo entries stay untouched.
                update.groups.add(group)
            } else {
                val list: MutableList<LandscapeItem> = ArrayList()
                collectNewLandscapes(group) {
                    // The contains check uses LandscapeItem equality and keeps a landscape found
                    // in several groups from being pooled twice.
                    if (!update.landscapes.contains(it)) {
                        list.add(it)
                        update.landscapes.add(it)
                    }
                }
                if (!list.isEmpty()) category.items.addAll(list)
            }
        }
        // The pooled category goes first, and only when it is non-empty, which getFirstLandscapeId
        // relies on.
        if (!category.items.isEmpty()) result.add(0, category)
        AppLog.info("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d", (System.currentTimeMillis() - start), category.items.size, result.size)
        // A pass that finds nothing leaves the previous pendingUpdate in place.
        if (!update.isEmpty()) pendingUpdate = update
        return result
    }


    private class PendingUpdate {
        val landscapes: MutableList<LandscapeItem> = ArrayList()
        val groups: MutableList<GroupModel> = ArrayList()
        fun isEmpty(): Boolean {
            return landscapes.isEmpty() && groups.isEmpty()
        }
    }

    fun onGuideFinish(cancelled: Boolean) {
        AppLog.info("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", cancelled)
        AppComponents.get().refresh()
        // A cancelled guide keeps the pending flag and pendingUpdate, so nothing is marked
        // notified.
        if (cancelled) return
        FeatureUtils.setBoolean("new_landscapes_notification_pending", false)
        commitPending()
    }

    private fun commitPending() {
        val pendingUpdate = this.pendingUpdate
        if (pendingUpdate != null) {
            markLandscapesNotified(pendingUpdate.landscapes)
            markGroupsNotified(pendingUpdate.groups)
            // Cleared so that a second finish does not mark the same items again.
            this.pendingUpdate = null
        }
    }

    companion object {
        private fun buildLandscapeItems(groupId: String, landscapes: List<ShowcaseLandscapeModel>): MutableList<LandscapeItem> {
            val result: MutableList<LandscapeItem> = ArrayList()
            for (landscape in landscapes) {
                val item = ItemFactory.create(groupId, landscape)
                result.add(item)
            }
            return result
        }
    }

    private fun markLandscapesNotified(landscapes: MutableList<LandscapeItem>) {
        if (landscapes.isEmpty()) return
        val start = System.currentTimeMillis()
        for (item in landscapes) {
            val info = LandscapeInfoCollection[item.landscapeId]
            if (info == null) continue
            // Each info is flagged and applied one at a time; ids with no info are skipped.
            info.isNotified = true
            info.apply()
        }
        AppLog.info("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", landscapes.size, (System.currentTimeMillis() - start))
    }

    private fun markGroupsNotified(groups: MutableList<GroupModel>) {
        if (groups.isEmpty()) return
        val start = System.currentTimeMillis()
        val showcaseRepository = YoRepository.showcaseRepository
        val model = showcaseRepository.showcaseModel
        for (group in groups) {
            // Looks the group up by groupId in the repository's current model instead of using the
            // stored object, and skips groups no longer present.
            val index = model.groups.indexOfFirst { it.groupId == group.groupId }
            if (index == -1) continue
            model.groups[index].localModel.isNotified = true
        }
        AppLog.info("NewLandscapeViewModel", "updateGroups: items %d in %d ms", groups.size, (System.currentTimeMillis() - start))
        // One asynchronous write after all flags are set.
        showcaseRepository.writeAsync()
    }
}
