/*
 * Holds the organizer's state across the fragment's recreation: the categories as an observable
 * value, signals for picks and for a finished category, the buttons overlay, and the action-mode
 * and edit controllers that init links. load reads the catalogue on the calling thread and marks
 * the landscape resolved from "#home" as selected. It then publishes the categories and, when
 * there is an "author" category, fills it from the landscape folder on a background task. Row
 * clicks go to the action-mode controller while it is active, and otherwise dispatch pickEvent.
 */
package landscape.organizer

import app.photo.PhotoLandscapeHelper
import android.content.Context
import android.net.Uri
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import app.landscape.actionmode.ActionModeController
import app.landscape.actionmode.EditLandscapeController
import app.thumbnail.ImageViewThumbnailLoader
import core.AppContext
import engine.Engine
import landscape.LandscapeItemListener
import landscape.OrganizerModel
import landscape.model.ButtonsState
import landscape.model.CategoryViewItem
import landscape.model.LandscapeItem
import org.json.JSONObject
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.task.BackgroundTask
import va.OrganizerParams
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import thumbnail.LandscapeThumbnailHelper
import yo.app.R
import yo.lib.gl.stage.landscape.LandscapeManifestIo
import java.io.File
import java.util.zip.ZipFile
import license.LicenseManager

/**
 * The landscape list's model: the categories of the catalogue (assets landscape/catalog.json) and
 * the user's landscapes (the .yla files of the landscape folder), the current landscape selected.
 * A click picks a landscape, or in action mode picks it for the action; a long click starts action
 * mode.
 */
class LandscapeOrganizerViewModel : ViewModel(), LandscapeItemListener, OrganizerModel {
    private val context: Context = AppContext.getContext()
    /**
     * Replaced whole by load; the user's landscapes are added to the author category's list in
     * place, and the same list is published again.
     */
    val categories = ObservableValue<List<CategoryViewItem>>(emptyList())
    /**
     * Dispatched when the user's landscapes have been added; the fragment scrolls again then.
     */
    val categoryEvent = Signal<CategoryViewItem>()
    val overlayState = ObservableValue<ButtonsState?>(null)
    val pickEvent = Signal<LandscapeItem>()
    val actionModeController = ActionModeController()
    val editController = EditLandscapeController()
    private val thumbnailLoader = ImageViewThumbnailLoader(context)
    /**
     * True while the background task runs; the adapter shows the placeholder thumbnails row during
     * that time.
     */
    var loadingUserItems = false
        private set

    fun init(params: OrganizerParams) {
        // The edit controller is set up before it goes to the action-mode controller, and each
        // deletion reloads the list.
        editController.setOrganizerParams(params)
        actionModeController.setEditController(editController)
        actionModeController.deletedItemsEvent.add { load() }
        load()
    }

    /**
     * Reads the catalogue, then lists the user's landscapes in the background.
     */
    fun load() {
        // Resolved once per load; every item compares its id with it to set selected.
        val current = Engine.getInstance().landscapeManager().resolveLandscapeId("#home")
        actionModeController.setActiveLandscapeId(current)
        val list = ArrayList<CategoryViewItem>()
        val array = catalog(context)
        for (i in 0 until array.length()) {
            val c = array.getJSONObject(i)
            val category = CategoryViewItem(c.getString("id"), c.getString("title"))
            // A missing flag reads as false, so that category gets no tip and no foot.
            category.addAllowed = c.optBoolean("add")
            category.findAllowed = c.optBoolean("find")
            val items = c.optJSONArray("items")
            // A category without items runs this loop zero times.
            for (j in 0 until (items?.length() ?: 0)) {
                val o = items!!.getJSONObject(j)
                val item = LandscapeItem(o.getString("id"), category.id)
                // An absent or blank title or thumbnail stays null, so the item's name falls back
                // to its id.
                item.title = o.optString("title").ifEmpty { null }
                item.thumbnailUrl = o.optString("thumbnail").ifEmpty { null }
                // Only ids that LandscapeInfo.isNative accepts and that don't start with "#" can
                // be long-clicked into action mode.
                item.isSelectable = LandscapeInfo.isNative(item.id) && !item.id.startsWith("#")
                item.locked = isLocked(o)
                item.unlocked = !item.locked
                item.selected = item.id == current
                category.items.add(item)
            }
            list.add(category)
        }
        // The controller finds categories by id in this map.
        actionModeController.setCategoryItemMap(list.associateBy { it.id })
        categories.update(list)
        // The author category's rows exist now and grow when the background task finishes.
        list.firstOrNull { it.id == "author" }?.let { loadUserItems(it, current) }
    }

    /**
     * Each user's landscape gets its info with the manifest of its .yla and a thumbnail of its
     * photo in the thumbnails folder (made once, then reused until a save drops it).
     */
    private fun loadUserItems(category: CategoryViewItem, current: String) {
        // Set before the task starts, so the next row rebuild adds the placeholder row.
        loadingUserItems = true
        val task = object : BackgroundTask() {
            // Filled on the background thread and read in the finish callback.
            val files = ArrayList<File>()
            val manifests = HashMap<File, LandscapeManifest>()
            val thumbnails = HashMap<File, File>()

            override fun doRun() {
                // Sorted by file name, so the rows keep a stable order.
                files.addAll(PhotoLandscapeHelper.list(landscapeDir(context)).sortedBy { it.name })
                val thumbnailDir = PhotoLandscapeHelper(context).getDirectoryPath(3)
                val size = context.resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_size)
                for (file in files) {
                    // A file that is not a readable zip or has no "ywlj" entry still gets a row,
                    // but with no manifest and no thumbnail.
                    val manifest = runCatching { ZipFile(file).use { LandscapeManifestIo.loadJson(it.getInputStream(it.getEntry("ywlj"))) } }.getOrNull() ?: continue
                    manifests[file] = manifest
                    // A null result leaves the item without a thumbnail url.
                    LandscapeThumbnailHelper().generateThumbnail(Uri.fromFile(file), LandscapeInfo(file.path, manifest), size, size, File(thumbnailDir, file.name + ".thumb_new2").path)?.let { thumbnails[file] = it }
                }
            }
        }
        task.onFinishCallbackFun = {
            loadingUserItems = false
            for (file in task.files) {
                val item = LandscapeItem("file://" + file.path, category.id)
                item.title = file.name.removeSuffix(".yla")
                item.selected = item.id == current
                item.isInstalled = true
                item.thumbnailUrl = task.thumbnails[file]?.let { "file://" + it.path }
                // Info already in the collection wins; otherwise it is built from the manifest and
                // added to the collection.
                item.landscapeInfo = LandscapeInfoCollection.get(item.id) ?: task.manifests[file]?.let { LandscapeInfo(item.id, it).also { info -> LandscapeInfoCollection.put(info) } }
                category.items.add(item)
            }
            categories.update(categories.value)
            categoryEvent.dispatch(category)
        }
        task.start()
    }

    /**
     * The landscape's info, read when its row is shown; a user's landscape gets its own.
     */
    override fun bindItem(item: LandscapeItem) {
        // Items that already have info, and "#" entries, are left alone.
        if (item.landscapeInfo != null || item.id.startsWith("#")) return
        // Without a cached info, an info with an empty manifest is made and cached.
        item.landscapeInfo = LandscapeInfoCollection.get(item.id) ?: LandscapeInfo(item.id, LandscapeManifest()).also { LandscapeInfoCollection.put(it) }
    }

    override fun onBind(item: LandscapeItem) = bindItem(item)

    override fun loadPicture(position: Int, item: LandscapeItem, target: ImageView) {
        thumbnailLoader.showThumbnail(position, item, target)
    }

    override fun onItemLongClick(position: Int, item: LandscapeItem): Boolean {
        // Returning false leaves the long click unconsumed for items that can't be picked.
        if (!item.isSelectable) return false
        // A long click during action mode adds to the pick, like a plain click.
        if (actionModeController.getActionModeState().value.isActive) actionModeController.onItemSelected(position, item)
        else actionModeController.startActionMode(position, item)
        return true
    }

    /**
     * "#random" picks one of the catalogue's landscapes at random.
     */
    override fun onItemClick(position: Int, item: LandscapeItem) {
        // In action mode a click only changes the pick.
        if (actionModeController.getActionModeState().value.isActive) {
            actionModeController.onItemSelected(position, item)
            return
        }
        if (item.id == "#random") {
            // At least one selectable item must exist; random throws on an empty list.
            pickEvent.dispatch(categories.value.flatMap { it.items }.filter { it.isSelectable }.random())
            return
        }
        pickEvent.dispatch(item)
    }

    fun onCameraClick() = editController.openCamera()

    fun onBrowseForPhotoClick() = editController.browseForPhoto()

    fun onFabClick() {
        // A new state object each time, so observers are told even when the value looks the same.
        overlayState.value = ButtonsState(true)
    }

    fun onFabPressed() = onFabClick()

    fun hideOverlay() {
        overlayState.value = ButtonsState(false)
    }

    /**
     * Reloads the whole list, user landscapes included.
     */
    fun onRestoreUserItemsClick() = load()

    override fun onCleared() {
        // Both controllers are released when the model is cleared.
        actionModeController.dispose()
        editController.clearSignals()
    }

    companion object {
        /**
         * The folder of the user's landscapes, where FilePhotoSaver writes them.
         */
        fun landscapeDir(context: Context) = File(PhotoLandscapeHelper(context).getDirectoryPath(PhotoLandscapeHelper.STORAGE_AUTHOR_LANDSCAPES))

        /**
         * The categories of the catalogue.
         */
        fun catalog(context: Context) = JSONObject(context.assets.open("landscape/catalog.json").bufferedReader().readText()).getJSONArray("categories")

        /**
         * A landscape of the full version (marked "fullVersion" in the catalogue) is locked while the
         * licence is unpaid.
         */
        fun isLocked(id: String): Boolean {
            val categories = catalog(AppContext.getContext())
            // Reads the catalogue asset again on each call and scans every category's items.
            val items = (0 until categories.length()).mapNotNull { categories.getJSONObject(it).optJSONArray("items") }
            // True only when an item with this id is marked and the licence is unpaid.
            return items.any { a -> (0 until a.length()).any { a.getJSONObject(it).let { o -> o.getString("id") == id && isLocked(o) } } }
        }

        /**
         * A missing "fullVersion" reads as false, so the item is never locked.
         */
        private fun isLocked(item: JSONObject) = item.optBoolean("fullVersion") && !LicenseManager.getState().isPaid()
    }
}
