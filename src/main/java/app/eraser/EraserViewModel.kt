/*
 * Holds the editing state for one landscape: the current PhotoData, the editor screen, and the
 * background tasks that load the photo and mask, fetch a sky mask from the server, and save the
 * result. Each running task sits in its own field, and its finish listener clears that field. That
 * non-null field is what isLoadingPhoto and isSaveRunning report. A sky mask that arrives before
 * the photo bitmap is loaded is applied once the load succeeds. Screens change through screenEvent
 * or onScreenChanged, and onCleared detaches callbacks and recycles bitmaps unless a running save
 * or a backup still needs them.
 */
package app.eraser

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ViewModel
import i18n.Strings
import app.logging.AppLog
import config.ExtraParamsStore
import debug.DebugTrace
import analytics.Analytics
import diagnostics.ErrorReporter
import core.AppComponents
import dispose.DisposeInferenceTask
import app.photo.loader.PhotoAndMaskLoadTask
import inference.InferenceParams
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import app.photo.PhotoData
import app.photo.SaveLandscapeTask
import source.LandscapeDataSource
import source.UriDataSource
import settings.FeatureUtils
import sky.SkyInferenceTask
import sky.SkyMaskMetrics
import messages.ErrorMessage
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeManifest
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest

class EraserViewModel : ViewModel() {
    /**
     * The PhotoData being edited. navigateToEdit, copyLandscapeToTemp and revertToPrevious replace
     * it, and startLoad, requestServerSkyInference and saveLandscape require it to be non-null.
     */
    var landscape: PhotoData? = null
    /**
     * The screen currently shown, set by the show methods and advanceScreen; it starts as null.
     */
    var screenEvent: ObservableValue<EditorScreen?> = ObservableValue<EditorScreen?>(null)

    @JvmField
    var onScreenChanged: ((EditorScreen) -> Unit)? = null

    @JvmField
    var onBackCallback: (() -> Unit)? = null

    @JvmField
    var onNextCallback: (() -> Unit)? = null

    @JvmField
    var onErrorCallback: ((ErrorMessage?) -> Unit)? = null

    var onSaveFinished: ((Boolean) -> Unit)? = null
    /**
     * True from the start of saveLandscape until its composite task finishes, whether or not it
     * succeeds.
     */
    val savingState = ObservableValue<Boolean?>(false)
    val isSaveRunning: Boolean
        get() = saveTask != null
    var onSaveUnavailable: (() -> Unit)? = null
    var onLoadResult: ((PhotoData?) -> Unit)? = null

    /**
     * Parameters from setExtras; the code here reads only param_remove_source, when it builds the
     * save step for an author landscape.
     */
    private var extras = Bundle()
    /**
     * Set by copyLandscapeToTemp to the landscape it replaced; onCleared recycles it.
     */
    private var previousLandscape: PhotoData? = null
    private var skyTask: SkyInferenceTask? = null
    /**
     * Error from the last sky task that finished without mask bytes; a task that brings bytes
     * clears it. Read through getError.
     */
    private var error: RsError? = null
    private var loadTask: PhotoAndMaskLoadTask? = null


    /**
     * Non-null exactly while a save runs. onFindNameFinished appends the actual save step to it,
     * so it must be set before that listener fires.
     */
    private var saveTask: CompositeTask? = null
    /**
     * Maps each screen to the next one in the forward flow: rotate, eraser choice, sky editor,
     * horizon level, crop, with outline also leading to horizon level. Any other screen, such as
     * crop or null, throws IllegalArgumentException.
     */
    private val advanceScreen = { screen: EditorScreen? ->
        screenEvent.setValue(
            when (screen) {
                EditorScreen.ROTATE -> EditorScreen.ERASER_CHOICE
                EditorScreen.ERASER_CHOICE -> EditorScreen.SKY_EDITOR
                EditorScreen.SKY_EDITOR -> EditorScreen.HORIZON_LEVEL
                EditorScreen.HORIZON_LEVEL -> EditorScreen.CROP
                EditorScreen.OUTLINE -> EditorScreen.HORIZON_LEVEL
                else -> throw IllegalArgumentException("No next screen for $screen")
            }
        )

    }
    val isLoadingPhoto: Boolean
        get() = loadTask != null
    /**
     * With auth enabled and nobody signed in, reading this starts sign-in as a side effect and
     * returns false, so saveLandscape stops and calls onSaveUnavailable. Without auth it is always
     * true.
     */
    private val isReadyToSave: Boolean
        get() {
            if (ExtraParamsStore.isAuthEnabled) {
                val session = ExtraParamsStore.authSession()
                if (!session.isSignedIn()) {
                    session.signIn()
                    return false
                }
            }
            return true
        }

    /**
     * Runs when the name lookup inside a save finishes. If a name was found, it renames a copy of
     * the manifest and appends a SaveLandscapeTask as a successive step of the running composite
     * save. The counter is written back to settings only when that save succeeds, so a failed save
     * leaves the same number free for next time. If no name was found, nothing is appended.
     */
    private val onFindNameFinished = { e: Event? ->
        val task = (e as TaskEvent).task as AvailableNameTask
        AppLog.info("EraserViewModel", "onFindLandscapeNameFinish: name=" + task.result)
        val name = task.result
        if (name != null) {
            val authorCounterValue: Long = task.counter
            checkNotNull(this.saveTask)
            val landscape: PhotoData = checkNotNull(landscape)
            val info = landscape.landscapeInfo
            val manifest = info.manifest.copy()
            manifest.name = name
            info.manifest = manifest
            val saveTask = SaveLandscapeTask(landscape, name)
            saveTask.setRemoveSource(extras.getBoolean("param_remove_source", false))
            saveTask.onFinishSignal.add {
                if (saveTask.isSuccess) {
                    FeatureUtils.putLong("savedAuthorLandscapeCounter", authorCounterValue)
                }
            }
            this.saveTask?.add(saveTask, false, "successive")
        }
    }

    /**
     * Decodes the server mask and applies it to the current landscape. If the photo bitmap is not
     * loaded yet, the mask waits for the running load task and is applied only if the load
     * succeeds. With neither a photo nor a load task, an error is reported and the mask is
     * dropped. Missing bytes, an undecodable mask or a null landscape return early, leaving only
     * logs and a failure metric.
     */
    private fun onMaskReceived(task: SkyInferenceTask) {
        AppLog.info("EraserViewModel", "onMaskReceived: success=" + (task.maskBytes() != null))
        val bytes = task.maskBytes()
        if (bytes == null) {
            return
        }

        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bmp == null) {
            AppLog.info("EraserViewModel", "onMaskReceived: error decoding mask")
            SkyMaskMetrics.recordFailure("maskDecode")
            return
        }

        Analytics.logEvent("server_sky_inference_success", null)

        val landscape = this.landscape
        if (landscape == null) {
            return
        }

        if (landscape.photo == null) {
            val lTask = loadTask
            if (lTask != null) {
                AppLog.info("EraserViewModel", "onMaskReceived: waiting for photo load task")
                lTask.onFinishSignal.add {
                    if (lTask.isSuccess) {
                        // Reads this.landscape again when the load finishes, because it may have
                        // been replaced in the meantime.
                        this.landscape?.let { applyServerSkyMask(it, bmp) }
                    }
                }
            }
            if (loadTask == null) {
                ErrorReporter.report(IllegalStateException("Photo NOT loaded"))
            }
        } else {
            applyServerSkyMask(landscape, bmp)
        }

        // After a mask has been decoded, a DisposeInferenceTask is started with the inference
        // params, when the result carries them.
        task.inferenceResult()?.params()?.let { disposeInferenceResults(it) }
    }

    /**
     * Swaps in a temp copy built on the current landscape. The old one is recycled and remembered
     * in previousLandscape.
     */
    private fun copyLandscapeToTemp() {
        val source = landscape ?: return
        previousLandscape = source
        source.recycle()
        landscape = createTempCopy(source)
    }

    /**
     * Requires that the default view does not want sky, otherwise check throws
     * IllegalStateException; it then moves editing onto a temp copy before showing eraser choice.
     */
    fun navigateToWelcome() {
        AppLog.info("EraserViewModel", "onNavigateToWelcome")
        val current = landscape ?: return
        check(!current.landscapeInfo.defaultView.manifest.wantSky)
        copyLandscapeToTemp()
        onScreenChanged?.invoke(EditorScreen.ERASER_CHOICE)
    }

    fun onBack() {
        onBackCallback?.invoke()
    }

    fun saveInstanceState(outState: Bundle, requiresBackup: Boolean) {
        AppLog.info("EraserViewModel", "onSaveInstanceState: requiresBackup=%b", requiresBackup)
        // Marking the data backed up keeps onCleared from recycling it while a mask exists, so it
        // survives for backup.
        if (requiresBackup) {
            // Do not recycle data, keep it for Android backup
            // Mask should be kept as well.
            landscape?.isBackedUp = true
        }
        // Stores the landscape under extra_photo_data and whether a save is running under
        // extra_is_saving.
        outState.putParcelable("extra_photo_data", landscape)
        outState.putBoolean("extra_is_saving", isSaveRunning)
    }

    fun showOutline() {
        screenEvent.setValue(EditorScreen.OUTLINE)
    }

    fun showCrop() {
        screenEvent.setValue(EditorScreen.CROP)
    }

    fun showRotate() {
        screenEvent.setValue(EditorScreen.ROTATE)
        // Entering rotate also starts sky inference, or reuses a running request; onScreenLeft
        // cancels it when rotate is left.
        requestServerSkyInference()
    }

    fun setExtras(params: Bundle) {
        extras = params
    }

    /**
     * This does not stop the save. It queues a listener that recycles the landscape and clears
     * saveTask once the save finishes by itself.
     */
    fun cancelSave() {
        saveTask?.let { t ->
            t.onFinishSignal.add {
                landscape?.recycle()
                saveTask = null
            }
        }
    }

    fun cancelLoad() {
        loadTask?.let { t ->
            t.onFinishSignal.removeAll()
            // Listeners are removed before cancel, so onLoadResult is never called for a cancelled
            // load.
            t.cancel()
            loadTask = null
        }
    }

    /**
     * Allows one load at a time. The finish listener hands the result, which may be null, to
     * onLoadResult and then clears loadTask so isLoadingPhoto becomes false.
     */
    fun startLoad(maxPhotoSize: Int, cacheBitmap: Boolean) {
        check(loadTask == null) { "Task already running" }
        val landscape = checkNotNull(landscape)
        var task = PhotoAndMaskLoadTask(landscape, maxPhotoSize, cacheBitmap)
        loadTask = task
        task.onFinishSignal.add {
            AppLog.info("EraserViewModel", "onLoadFinished: %s", task.result)
            onLoadResult?.invoke(task.result)
            loadTask = null
        }
        task.start()
    }

    /**
     * Returns the running sky task if one exists, so repeated calls never start a second request.
     * Otherwise the photo source is the picked Uri when present, else photo.jpg inside the source
     * landscape, whose id is parsed as a Uri. With neither, it throws.
     */
    fun requestServerSkyInference(): SkyInferenceTask {
        AppLog.info("EraserViewModel", "requestServerSkyInference")
        DebugTrace.trace()

        return skyTask ?: run {
            val landscape = checkNotNull(this.landscape)
            val context = AppComponents.get().context
            val photoSource = landscape.sourcePhotoUri
                ?.let { UriDataSource(context, it) }
                ?: landscape.sourceData?.let { sourceData ->
                    val landscapeUri = Uri.parse(sourceData.landscapeInfo.id)
                    LandscapeDataSource(context, landscapeUri, "photo.jpg")
                }
                ?: throw Error("NOT implemented")

            val task = SkyInferenceTask(photoSource)
            skyTask = task

            task.onFinishSignal.add {
                // Cleared before the result is handled, so isSkyInferenceRunning and a new request
                // see no running task.
                skyTask = null
                // A finish without mask bytes stores the task error for getError; one with them
                // clears it.
                if (task.maskBytes() == null) {
                    error = task.error
                } else {
                    error = null
                    onMaskReceived(task)
                }
            }

            task.start()

            task
        }
    }

    /**
     * Request server-side sky inference with pre-populated params.
     */
    fun requestServerSkyInferenceWithParams(taskParams: InferenceParams): SkyInferenceTask {
        AppLog.debug("EraserViewModel", "requestServerSkyInferenceWithParams")
        DebugTrace.trace()

        // Unlike requestServerSkyInference, this throws when another sky task is running instead
        // of returning it. A finish without mask bytes leaves error unchanged.
        check(skyTask == null)
        val task = SkyInferenceTask(taskParams)
        skyTask = task

        task.onFinishSignal.add {
            skyTask = null
            if (task.maskBytes() != null) {
                onMaskReceived(task)
            }
        }

        task.start()

        return task
    }

    /**
     * Builds a composite save. An author landscape, meaning one that has a source but no
     * sourceData, first looks up a free name, and onFindNameFinished appends its save step. Any
     * other landscape is saved directly with a null name. On finish, saveTask is cleared and
     * savingState drops to false. A failure shows a generic error, and onSaveFinished gets the
     * outcome.
     */
    fun saveLandscape() {
        AppLog.info("EraserViewModel", "saveLandscape")
        check(this.saveTask == null) { "Save task already running" }
        if (!isReadyToSave) {
            onSaveUnavailable?.invoke()
            return
        }

        val source: PhotoData? = this.landscape
        checkNotNull(source)
        val isAuthor = source.sourceData == null && source.hasSource()

        savingState.setValue(true)

        val task = CompositeTask()
        if (isAuthor) {
            val availableNameTask = AvailableNameTask()
            availableNameTask.onFinishSignal.add(onFindNameFinished)
            task.add(availableNameTask, false, "successive")
        } else {
            task.add(SaveLandscapeTask(source, null))
        }


        // Assigned before start, because the name lookup listener calls checkNotNull on it.
        this.saveTask = task

        task.onFinishSignal.add {
            AppLog.info("EraserViewModel", "saveLandscape: success=" + task.isSuccess)
            this.saveTask = null
            savingState.setValue(false)
            if (!task.isSuccess) {
                onErrorCallback?.invoke(ErrorMessage(Strings.get("Error"), true))
            }
            onSaveFinished?.invoke(task.isSuccess)
        }

        task.start()
    }

    /**
     * The task is started with no listener, so its outcome is never observed here.
     */
    fun disposeInferenceResults(taskParams: InferenceParams) {
        AppLog.info("EraserViewModel", "sendDisposeInferenceTaskResultsRequest: " + taskParams)
        val task = DisposeInferenceTask(taskParams)
        task.start()
    }

    /**
     * Steps back to sourceData, the landscape this one was built from, and recycles the newer one.
     * Does nothing when there is no landscape or no sourceData.
     */
    fun revertToPrevious() {
        val newerVersion = this.landscape
            ?: return
        val older = newerVersion.sourceData ?: return
        newerVersion.recycle()
        landscape = older
    }

    fun cancelSkyInference() {
        skyTask?.let { task ->
            task.onFinishSignal.removeAll()
            skyTask = null
            task.cancel()
            task.inferenceResult()?.let { result ->
                disposeInferenceResults(result.params())
            }
        }
    }

    override fun onCleared() {
        // Callbacks and observers are detached before any bitmaps are recycled.
        screenEvent.removeAll()
        onBackCallback = null
        onNextCallback = null
        onErrorCallback = null
        onSaveUnavailable = null
        onSaveFinished = null
        savingState.removeAll()
        // Data is not recycled while a save may still use it, or while a backed-up landscape holds a
        // mask kept for backup.
        landscape?.let { local ->
            if (!isSaveRunning
                && (local.mask == null || !local.isBackedUp)
            ) {
                local.recycle()
            }
        }
        previousLandscape?.recycle()
        onLoadResult = null

        // Stops a pending sky request and disposes its results, the same as leaving the rotate
        // screen.
        cancelSkyInference()
    }

    /**
     * Always reports the press as handled and leaves the actual navigation to onBackCallback.
     */
    fun handleBackPressed(): Boolean {
        onBackCallback?.invoke()
        return true
    }

    fun onScreenLeft(screen: EditorScreen) {
        if (screen == EditorScreen.ROTATE) {
            cancelSkyInference()
        }
    }

    fun onForwardClick(screen: EditorScreen) {
        AppLog.info("EraserViewModel", "onForwardClick: " + screen)
        advanceScreen(screen)
    }

    fun onBackClick() {
        onBackCallback?.invoke()
    }

    fun onNextClick() {
        onNextCallback?.invoke()
    }

    /**
     * If the current sky was auto-masked, the mask is dropped and editing moves to a temp copy.
     * The copy reuses the source's photo, preview, raw data, sample size and width. Its manifest
     * gets one new view per old view, with wantSky set and the horizon level kept, plus any
     * orientation info the source has for orientations 1 and 2. Without auto-masking, the
     * landscape stays as it is.
     */
    fun navigateToEdit() {
        AppLog.info("EraserViewModel", "onNavigateToEdit")
        val source = landscape ?: return
        if (source.landscapeInfo.defaultView.manifest.wasSkyAutoMasked) {
            source.recycleMask()
            val newLandscape = createTempCopy(source)
            newLandscape.let { local ->
                landscape = local
                local.photo = source.photo
                local.previewBitmap = source.previewBitmap
                local.rawData = source.rawData
                local.sampleSize = source.sampleSize
                local.photoWidth = source.photoWidth
                val localInfo = newLandscape.landscapeInfo
                val newManifest = localInfo.manifest.copy()
                newManifest.views.clear()
                val oldManifest = source.landscapeInfo.manifest
                for (oldView in oldManifest.views) {
                    val newView = LandscapeViewManifest(newManifest)
                    newView.wantSky = true
                    newView.horizonLevel = oldView.horizonLevel
                    newManifest.views.add(newView)
                }
                val orientations = listOf(1, 2)
                for (orientation in orientations) {
                    val orientationInfo = source.landscapeInfo.manifest.getOrientationInfo(orientation)
                    if (orientationInfo == null) continue
                    newManifest.setOrientationInfo(orientation, orientationInfo)
                }
                localInfo.manifest = newManifest
            }

        }
        onScreenChanged?.invoke(EditorScreen.SKY_EDITOR)
    }

    /**
     * False when no task is stored or the stored task has finished.
     */
    fun isSkyInferenceRunning(): Boolean = skyTask?.let { !it.isFinished } ?: false
    fun getError(): RsError? = error

    companion object {
        /**
         * Builds a PhotoData with id #temp and a fresh picture-type manifest that keeps only the
         * source's name, and passes the source landscape to the new PhotoData.
         */
        fun createTempCopy(sourceLandscape: PhotoData): PhotoData {
            val landscapeInfo = LandscapeInfo("#temp")
            val manifest = LandscapeManifest()
            manifest.type = "picture"
            manifest.name = sourceLandscape.landscapeInfo.manifest.name
            landscapeInfo.setManifest(manifest)
            return PhotoData(landscapeInfo, sourceLandscape)
        }

        /**
         * Applies the server-returned mask bitmap to [photoData]:
         * recolors it red, scales it to the photo dimensions,
         * stores it in [PhotoData.mask], and marks the default view as wantSky + wasSkyAutoMasked.
         */
        fun applyServerSkyMask(photoData: PhotoData, mask: Bitmap) {
            val recolored = mask
                .copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(recolored)
            val paint = Paint()
            // SRC_IN keeps each mask pixel's alpha and replaces its color with the filter color,
            // so masked areas turn opaque red and transparent areas stay clear.
            paint.setColorFilter(
                PorterDuffColorFilter(0xFFDC0000.toInt(), PorterDuff.Mode.SRC_IN)
            )
            canvas.drawBitmap(mask, Matrix(), paint)
            mask.recycle()

            // The photo must already be loaded, or photo!! throws; this is why onMaskReceived
            // waits for the load task.
            val photoWidth: Int = photoData.photo!!.width
            val photoHeight: Int = photoData.photo!!.height
            // Filtering is off, so the mask is stretched to the exact photo size without
            // smoothing; for example, a 512x512 mask on a 4000x3000 photo becomes 4000x3000.
            val scaledMask = Bitmap.createScaledBitmap(recolored, photoWidth, photoHeight, false)
            recolored.recycle()

            val oldMask = photoData.mask
            // The previous mask is recycled, unless it already was, before the new one replaces
            // it.
            if (oldMask != null && !oldMask.isRecycled) {
                oldMask.recycle()
            }
            AppLog.info(
                "EraserViewModel",
                "applyServerSkyMask: mask scaled to " + scaledMask.width + "x" + scaledMask.height
            )
            photoData.mask = scaledMask

            val landscapeInfo = photoData.landscapeInfo
            val newManifest = landscapeInfo.manifest.copy()
            val viewManifest = newManifest.defaultView
            viewManifest.wasSkyAutoMasked = true
            viewManifest.wantSky = true
            landscapeInfo.manifest = newManifest
        }
    }
}
