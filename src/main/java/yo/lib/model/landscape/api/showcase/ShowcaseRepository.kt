package yo.lib.model.landscape.api.showcase

import android.content.Context
import core.AppContext
import landscape.organizer.LandscapeOrganizerViewModel
import rs.lib.mp.event.Signal
import rs.lib.mp.task.BackgroundTask
import yo.lib.model.landscape.api.showcase.model.GroupModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeModel
import yo.lib.model.landscape.api.showcase.model.ShowcaseModel
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

/**
 * The showcase: the groups of the landscape catalogue that the organizer lists, a group or a
 * landscape marked "new" there being new. The groups that the user was told of are kept in the
 * SharedPreferences "showcase".
 */
class ShowcaseRepository {
    val showcaseModel = ShowcaseModel()
    val onReadShowcaseFinished = Signal<Any?>()

    private val prefs
        get() = AppContext.getContext().getSharedPreferences("showcase", Context.MODE_PRIVATE)

    /**
     * Reads the groups in the background; onReadShowcaseFinished tells when they are there.
     */
    fun readShowcaseDatabase() {
        val task = object : BackgroundTask() {
            // Filled on the background thread; the model gets the groups only in the finish
            // callback.
            val groups = ArrayList<GroupModel>()

            override fun doRun() {
                val categories = LandscapeOrganizerViewModel.catalog(AppContext.getContext())
                for (i in 0 until categories.length()) {
                    val c = categories.getJSONObject(i)
                    val items = c.optJSONArray("items")
                    // A category without "items" has no landscapes.
                    val landscapes = (0 until (items?.length() ?: 0)).map { items!!.getJSONObject(it) }
                    // Landscapes whose id is not in the info collection are skipped.
                    landscapes.filter { it.optBoolean("new") }.forEach { LandscapeInfoCollection.get(it.getString("id"))?.isNew = true }
                    val id = c.getString("id")
                    val serverModel = GroupModel.ServerModel(c.getString("title"), landscapes.map { ShowcaseLandscapeModel(it.getString("id")) })
                    // A group whose id was never written counts as not told of.
                    groups.add(GroupModel(id, serverModel, GroupModel.LocalModel(c.optBoolean("new"), prefs.getBoolean(id, false))))
                }
            }
        }
        // The model, its loaded flag and the signal are all set after the reading has run.
        task.onFinishCallbackFun = {
            showcaseModel.groups = task.groups
            showcaseModel.isLoaded = true
            onReadShowcaseFinished.dispatch(null)
        }
        task.start()
    }

    /**
     * Keeps which groups the user was told of.
     */
    fun writeAsync() {
        val editor = prefs.edit()
        // One boolean per group id. Ids of groups no longer shown keep their old entries.
        for (group in showcaseModel.groups) editor.putBoolean(group.groupId, group.localModel.isNotified)
        // apply writes the values in the background.
        editor.apply()
    }
}
