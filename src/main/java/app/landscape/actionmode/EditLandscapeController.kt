/*
 * Turns landscape actions (open an editor screen, pick a gallery photo, take a camera photo) into
 * ActivityRequest, PermissionRequest and ErrorMessage dispatches for listeners, then reads the
 * returned results. Returned photos go through sendPhotoToEditor, and returned editor results
 * refresh LandscapeInfoCollection entries and end in onLandscapeEdited or editResults.
 * setOrganizerParams must be called before sendPhotoToEditor, onCameraResult or onPhotoSelected,
 * because they read the lateinit organizerParams. photoFileUri, editedLandscapeId and
 * discoveryPending pass through saveState and restoreState, so a pending camera or editor result
 * can still be matched after the state is restored.
 */
package app.landscape.actionmode

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment

import androidx.core.content.FileProvider

import device.MemoryInfo

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import data.LandscapeInfoUpdater
import i18n.Strings
import license.LicenseManager
import files.PhotoFiles
import app.eraser.EditorScreen
import config.ExtraParamsStore
import analytics.Analytics
import diagnostics.CrashReporter
import debug.DebugFlags
import core.AppComponents
import rs.lib.mp.event.Signal
import wd.PermissionCallback
import landscape.model.EditResult
import landscape.model.LandscapeItem
import state.ActivityRequest
import messages.ErrorMessage
import state.PermissionRequest
import va.OrganizerParams

import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class EditLandscapeController {
    @JvmField
    var onPermissionGranted = Signal<Any>()
    @JvmField
    var onLandscapeEdited = Signal<String>()
    @JvmField
    var launchRequests = Signal<ActivityRequest>()
    val errorMessages = Signal<ErrorMessage>()
    val permissionRequests = Signal<PermissionRequest>()
    val editResults = Signal<EditResult>()
    /**
     * Reading this before setOrganizerParams throws UninitializedPropertyAccessException.
     */
    private lateinit var organizerParams: OrganizerParams
    /**
     * Id taken from the organizer params. When it is non-null, onEditLandscapeResult uses the
     * handleLandscapeUpdated path and toggleSkyEditor compares items against it.
     */
    private var landscapeId: String? = null
    /**
     * Last id passed to openEditor. onEditLandscapeResult checks it, and it is saved with the
     * instance state.
     */
    private var editedLandscapeId: String? = null
    /**
     * Set by openCamera before the capture request is dispatched, and read and cleared by
     * onCameraResult.
     */
    private var photoFileUri: Uri? = null
    /**
     * Starts from params.discovery and is cleared once a camera or gallery photo has been
     * forwarded to the editor.
     */
    private var discoveryPending = false

    private val context: Context = AppComponents.get().context

    fun setOrganizerParams(params: OrganizerParams) {
        organizerParams = params
        discoveryPending = params.discovery
        landscapeId = params.landscapeId()
    }

    /**
     * The callback only acts on a grant: it launches the gallery first and then dispatches
     * onPermissionGranted. A denial does nothing.
     */
    fun createPermissionRequest(): PermissionRequest {
        val request = PermissionRequest(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        request.callback = object : PermissionCallback {

            override fun onResult(grantResults: IntArray) {
                // An empty result array is ignored, so neither the gallery nor onPermissionGranted
                // fires.
                if (grantResults.isEmpty()) return

                // Only the first entry is checked, since the request holds a single permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchGallery()
                    onPermissionGranted.dispatch()
                }
            }
        }

        request.showRationale = true
        request.requestCode = 1
        request.rationale = Strings.get("A permission required to open files")
        return request
    }

    /**
     * After this, dispatches from all six signals reach no listener until new ones are added.
     */
    fun clearSignals() {
        onLandscapeEdited.removeAll()
        launchRequests.removeAll()
        editResults.removeAll()
        errorMessages.removeAll()
        permissionRequests.removeAll()
        onPermissionGranted.removeAll()
    }

    val isDiscoveryPending: Boolean
        get() = discoveryPending

    fun editOutline(landscapeItem: LandscapeItem) {
        openEditor(landscapeItem.landscapeId, EditorScreen.OUTLINE)
    }

    fun browseForPhoto() {
        CrashReporter.info(TAG, "onBrowseForPhoto")
        // The permission check is skipped entirely when
        // ExtraParamsStore.skipStoragePermissionCheck is set.
        if (!ExtraParamsStore.skipStoragePermissionCheck && !MemoryInfo.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // no permission -> ask first
            showPermissionDialog()
        } else {
            // permission granted or not needed
            launchGallery()
        }
    }

    private fun showPermissionDialog() {
        CrashReporter.info(TAG, "showPermissionDialog")
        val request = createPermissionRequest()
        permissionRequests.dispatch(request)
    }

    /**
     * Stores "extra_params" extras to be able to reuse it later.
     */
    private fun storeExtraParams(intent: Intent) {
        if (intent.extras == null) return
        // Both guards must pass. If the extra exists but does not read back as a Bundle, an empty
        // Bundle is saved in its place.
        if (!intent.hasExtra("extra_params")) return

        val params = intent.getBundleExtra("extra_params") ?: Bundle()
        ExtraParamsStore.saveExtraParams(params)
    }

    private fun launchGallery() {
        val activityRequest = ActivityRequest()
        activityRequest.requestType = 2
        launchRequests.dispatch(activityRequest)
    }

    private fun createPhotoFile(): File? {
        val photoFileName = createPhotoFileName()
        // May return null, and openCamera reports that as an error.
        return PhotoFiles.createFile(context, photoFileName, ".jpg")
    }

    private fun editCurrentLandscape() {
        landscapeId?.let {
            openEditor(it, EditorScreen.SKY_EDITOR)
        }
    }

    private fun createPhotoFileName(): String {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is. The result is
        // "camera_landscape_" followed by yyyyMMdd_HHmmss.
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        val date = Date()
        return "camera_landscape_" + dateFormat.format(date)
    }

    /**
     * Stores the id before dispatching so onEditLandscapeResult can match the result. The id
     * travels as the request Uri and the screen id travels in EXTRA_SCREEN.
     */
    private fun openEditor(id: String, screen: EditorScreen) {
        editedLandscapeId = id
        val request = ActivityRequest()
        request.requestType = 4
        request.uri = Uri.parse(id)
        val extras = Bundle()
        extras.putString("EXTRA_SCREEN", screen.id())
        request.extras = extras
        launchRequests.dispatch(request)
    }

    /**
     * Builds a type 3 request whose extras carry the saved extra params (when there are any) and
     * the remove-source and camera flags.
     */
    fun sendPhotoToEditor(uri: Uri?, removeSource: Boolean, isCameraPhoto: Boolean) {
        if (organizerParams.discovery) Analytics.logEvent("lo_discovery_open_photo_in_se", null)

        val params = Bundle()
        ExtraParamsStore.extraParams()?.let {
            params.putBundle("extra_params", it)
        }

        params.putBoolean("param_remove_source", removeSource)
        params.putBoolean("discovery", removeSource)
        params.putBoolean("extra_is_camera_photo", isCameraPhoto)

        val request = ActivityRequest()
        request.requestType = 3
        request.extras = params
        request.uri = uri
        launchRequests.dispatch(request)
    }

    fun onCameraResult(requestCode: Int) {
        if (organizerParams.discovery) Analytics.logEvent("lo_discovery_camera_result", null)

        // Analytics is logged before this check, so it counts results for any request code. Only
        // code 10 goes on.
        if (requestCode != 10) {
            return
        }

        // Without a uri stored by openCamera (or restored by restoreState) there is nothing to
        // forward.
        val uri = photoFileUri ?: return

        // Camera photos are sent with removeSource true. Clearing the uri afterwards stops a
        // repeated result from forwarding the same file again.
        sendPhotoToEditor(uri, true, true)
        photoFileUri = null
        discoveryPending = false
    }

    fun cropLandscape(landscapeViewItem: LandscapeItem) {
        openEditor(landscapeViewItem.landscapeId, EditorScreen.CROP)
    }

    fun reopenEditor() {
        editCurrentLandscape()
    }

    /**
     * If the item is the controller's own landscape, the sky editor opens through
     * editCurrentLandscape. Any other item opens directly by its own id.
     */
    fun toggleSkyEditor(viewItem: LandscapeItem) {
        val id = landscapeId
        if (id != null && viewItem.landscapeId == id) {
            editCurrentLandscape()
        } else {
            openEditor(viewItem.landscapeId, EditorScreen.SKY_EDITOR)
        }
    }

    /**
     * Two modes. With no landscapeId, a result flagged extra_has_changes refreshes the returned
     * landscape (only if an editor was opened here) and always dispatches onLandscapeEdited. With
     * a landscapeId, the result is handed to handleLandscapeUpdated only when the returned uri
     * string equals that id.
     */
    fun onEditLandscapeResult(requestCode: Int, data: Intent?) {
        if (requestCode != 10) return
        if (data == null) return

        val newUri = data.data ?: return

        val id = landscapeId
        if (id == null) {
            if (!data.getBooleanExtra("extra_has_changes", false)) return

            val newLandscapeId = data.data.toString()
            var landscapeId = editedLandscapeId
            if (landscapeId != null) {
                // When the id changed, the new id is the one looked up and refreshed.
                if (newLandscapeId != landscapeId) {
                    CrashReporter.info(TAG, "onEditLandscapeResult: renamed to $newLandscapeId")
                }
                // A renamed landscape is looked up and refreshed under the returned id, not the id
                // the editor was opened with.
                landscapeId = newLandscapeId

                val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
                if (landscapeInfo != null) {
                    LandscapeInfoUpdater.update(landscapeInfo)
                }
            }
            onLandscapeEdited.dispatch(newLandscapeId)
        } else {
            if (id == newUri.toString()) {
                handleLandscapeUpdated(requestCode, data)
            }
        }
    }

    fun editHorizonLevel(landscapeItem: LandscapeItem) {
        openEditor(landscapeItem.landscapeId, EditorScreen.HORIZON_LEVEL)
    }

    fun openCamera() {
        CrashReporter.info(TAG, "onOpenCamera")
        val photoUri: Uri?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // content:// uri from FileProvider on API 24+, file:// uri below
            val photoFile = createPhotoFile()
            if (photoFile == null) {
                errorMessages.dispatch(ErrorMessage(Strings.get("Error"), false))
                return
            }
            photoUri = FileProvider.getUriForFile(context, ExtraParamsStore.fileProviderAuthority(), photoFile)
        } else {
            // Below API 24 the file is only named here in the public Pictures directory, not
            // created.
            val storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val photoFile = File(storageDirectory, createPhotoFileName() + ".jpg")
            photoUri = Uri.fromFile(photoFile)
        }

        // Assigned before the null check, so a failed attempt also clears any earlier uri.
        this.photoFileUri = photoUri
        if (photoUri == null) {
            errorMessages.dispatch(ErrorMessage(Strings.get("Error"), false))
            return
        }

        val request = ActivityRequest()
        request.requestType = 1
        request.uri = photoUri
        launchRequests.dispatch(request)
    }

    fun onPhotoSelected(requestCode: Int, data: Intent?) {
        if (organizerParams.discovery) Analytics.logEvent("lo_discovery_photo_selected", null)
        if (requestCode != 10) return
        if (data == null) return

        // A result without data still goes to the editor, with a null uri.
        val photoUri = data.data
        // Gallery photos use removeSource false, unlike camera photos.
        sendPhotoToEditor(photoUri, false, false)
        discoveryPending = false
    }

    fun editProperties(landscapeViewItem: LandscapeItem) {
        openEditor(landscapeViewItem.landscapeId, EditorScreen.PROPERTIES)
    }

    /**
     * Fields change only when their keys are present. discoveryPending falls back to false when
     * its key is missing.
     */
    fun restoreState(savedInstanceState: Bundle) {
        CrashReporter.info(TAG, "onRestoreInstanceState")
        if (savedInstanceState.containsKey(KEY_PHOTO_FILE_URI)) {
            photoFileUri = savedInstanceState.getParcelable(KEY_PHOTO_FILE_URI)
        }
        if (savedInstanceState.containsKey(KEY_EDITED_LANDSCAPE_ID)) {
            editedLandscapeId = savedInstanceState.getString(KEY_EDITED_LANDSCAPE_ID, null)
        }
        discoveryPending = savedInstanceState.getBoolean(KEY_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, false)
    }

    /**
     * Null fields are not written, so restoreState leaves the matching fields as they are.
     */
    fun saveState(outState: Bundle) {
        CrashReporter.info(TAG, "onSaveInstanceState")
        val uri = photoFileUri
        if (uri != null) {
            outState.putParcelable(KEY_PHOTO_FILE_URI, uri)
        }
        val landscapeId = editedLandscapeId
        if (landscapeId != null) {
            outState.putString(KEY_EDITED_LANDSCAPE_ID, landscapeId)
        }
        outState.putBoolean(KEY_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, this.discoveryPending)
    }

    /**
     * The intent came when the user returns back from the editor
     */
    fun handleLandscapeUpdated(requestCode: Int, data: Intent?) {
        if (requestCode != 10) return
        checkNotNull(data)

        val paramLandscapeUpdated = data.getBooleanExtra("param_landscape_updated", false)
        if (!paramLandscapeUpdated) return

        LicenseManager.preferences().setPhotoLandscapeMade(true)

        Analytics.setUserProperty("photo_landscape_made", "true")

        storeExtraParams(data)

        val landscapeId = data.data.toString()
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId)

        val useSourceLandscape = this.landscapeId != null && this.landscapeId != landscapeId && landscapeInfo == null
        if (!useSourceLandscape && landscapeInfo == null) {
            val error = "editedLandscapeId=$landscapeId"
            // Debug builds fail loudly here. Other builds report the error and drop the result.
            if (DebugFlags.isDebug) throw RuntimeException("landscapeInfo null: $error")

            CrashReporter.reportError("landscapeInfo null", error)
            return
        }

        val effectiveLandscapeId = if (useSourceLandscape) {
            checkNotNull(this.landscapeId)
        } else {
            landscapeId
        }

        val sourceLandscapeInfo = LandscapeInfoCollection.get(effectiveLandscapeId)
        sourceLandscapeInfo?.let {
            LandscapeInfoUpdater.update(it)
        }

        // The result carries the returned id even when the source landscape was the one refreshed.
        val result = EditResult()
        result.landscapeId = landscapeId
        result.details = null
        editResults.dispatch(result)
    }

    companion object {
        private const val TAG = "EditLandscapeController"

        private const val KEY_PHOTO_FILE_URI = "extra_photo_file_uri"
        private const val KEY_EDITED_LANDSCAPE_ID = "extra_edited_landscape_id"

        private const val KEY_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY = "extra_gallery_and_camera_buttons_discovery"
    }
}
