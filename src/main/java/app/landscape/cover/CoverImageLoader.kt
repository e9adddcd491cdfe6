/*
 * Loads a landscape item's cover photo into bitmapState and keeps loadingState true while work
 * runs. loadPhoto picks a path from the item's uri. Remote items are downloaded through a
 * FileDownloadTask and then decoded by Picasso. Native items are fetched from a cover URL, resized
 * to the screen. Other items with info are read from a zip entry named photo.jpg and rotated by
 * the manifest's default view rotation. Decoding runs on the IO dispatcher and results are posted
 * from the main scope, with null meaning failure. After release cancels the scope, later launches
 * on it no longer run.
 */
package app.landscape.cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import com.squareup.picasso.Picasso
import content.ContentStreams
import core.AppComponents
import app.logging.AppLog
import coroutine.AppCoroutines
import display.ScreenSize
import diagnostics.ErrorReporter
import files.PhotoFiles
import images.loadBitmap
import app.bitmap.BitmapTransforms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import landscape.LandscapeIds
import landscape.model.LandscapeItem
import observable.ObservableBoolean
import rs.lib.mp.event.ObservableValue
import rs.lib.file.FileDownloadTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.createListener
import source.DataSource
import source.LandscapeDataSource
import thumbnail.LandscapeThumbnailHelper
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.utils.ExifUtils
import yo.lib.utils.IoUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CoverImageLoader {
    /**
     * Only one download may be pending; downloadPhoto checks this is null and the finish listener
     * clears it.
     */
    private var downloadTask: FileDownloadTask? = null
    /**
     * Main dispatcher, so code after each withContext(IO) block updates state on the main thread.
     */
    private val scope = CoroutineScope(AppCoroutines.common + Dispatchers.Main)
    val loadingState = ObservableBoolean(false)
    /**
     * Receives null whenever a load fails or decodes nothing.
     */
    val bitmapState = ObservableValue<Bitmap>()
    private val context = AppComponents.get().context

    companion object {
        // Cover image address for a native landscape
        fun buildCoverUrl(item: LandscapeItem): String {
            return "http://appdata.example/landscape/cover/" + LandscapeIds.coverName(item.uri) + ".jpg"
        }
    }

    private fun downloadPhoto(item: LandscapeItem) {
        // Starting a remote load while another download is pending throws IllegalStateException.
        check(downloadTask == null)
        val downloadTask: FileDownloadTask = PhotoLandscapeView.createFileDownloadTask(item.uri, "photo.jpg")
        downloadTask.onFinishSignal.add(createListener { event: Event ->
            loadingState.setValue(false)
            this.downloadTask = null
            // On success the local file is decoded by Picasso; loadingState has already been set
            // false.
            if (downloadTask.isSuccess) {
                loadPhotoIntoCard(downloadTask.localUri.toString())
                return@createListener
            }
            bitmapState.post(null)
        })
        downloadTask.start()
        this.downloadTask = downloadTask
    }

    private fun loadRotatedBitmap(item: LandscapeItem): Bitmap? {
        val bitmap: Bitmap = loadBitmapFromUri(item.uri) ?: return null
        // Rotation falls back to 0 when info, manifest or default view is missing, and the decoded
        // bitmap is then returned unchanged.
        val rotation: Int = item.info?.manifest?.defaultView?.rotation ?: 0
        if (rotation == 0) {
            return bitmap
        }
        val matrix = Matrix()
        matrix.setRotate(rotation.toFloat())
        val bitmapRotated =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        // The source is recycled once the rotated copy exists, so only the rotated bitmap is
        // returned.
        bitmap.recycle()
        return bitmapRotated
    }

    private fun loadPhotoIntoCard(photoUri: String) {
        scope.launch {
            val result: Bitmap? = withContext(Dispatchers.IO) {
                Picasso.get()
                    .load(photoUri)
                    .loadBitmap()
            }
            bitmapState.post(result)
        }
    }

    private fun loadBitmapFromUri(uri: String): Bitmap? {
        return if (uri.startsWith("content://")) {
            val stream: InputStream? =
                ContentStreams.open(context, Uri.parse(uri))
            if (stream == null) {
                ErrorReporter.setExtra("landscape_uri", uri)
                ErrorReporter.logException(IllegalStateException("Can't open file for uri"))
                return null
            }
            // Closing the zip stream also closes the opened content stream
            val zipStream = ZipInputStream(stream)
            val landscapeDataSource = LandscapeDataSource(context, Uri.parse(uri), "photo.jpg")
            // decodeFromStream reads through landscapeDataSource, not zipStream; the use block
            // only guarantees the streams are closed.
            zipStream.use { decodeFromStream(landscapeDataSource) }
        } else {
            val path = uri.replace("file://", "")
            if (!File(path).exists()) {
                ErrorReporter.setExtra("landscape_path", path)
                ErrorReporter.logException(IllegalStateException("File does NOT exist"))
                return null
            }
            val zipFile = ZipFile(path)
            val entry = zipFile.getEntry("photo.jpg")
            // A zip without a photo.jpg entry yields null after the file is closed.
            if (entry == null) {
                zipFile.close()
                return null
            }
            zipFile.use { decodeZipEntry(it, entry) }
        }
    }

    /**
     * Returns the same stream rewound to its mark when possible. If reset fails, for example
     * because more bytes were read than the mark limit allowed, it closes the stream and opens a
     * fresh one for the entry.
     */
    @Throws(IOException::class)
    private fun reopenStream(inputStream: InputStream, zipFile: ZipFile, entry: ZipEntry): InputStream {
        try {
            inputStream.reset()
        } catch (e: IOException) {
            IoUtils.closeSilently(inputStream)
            return zipFile.getInputStream(entry)
        }
        return inputStream
    }

    /**
     * Listeners are removed before cancelling, so a cancelled task cannot post to bitmapState or
     * touch downloadTask.
     */
    fun release() {
        bitmapState.clear()
        val task: FileDownloadTask? = downloadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            downloadTask = null
        }
        scope.cancel()
        loadingState.dispose()
    }

    fun loadPhoto(item: LandscapeItem) {
        AppLog.info("LandscapeCoverImageLoader", "loadPhoto: ${item.uri}")
        loadingState.setValue(true)
        if (LandscapeInfo.isRemote(item.uri)) {
            downloadPhoto(item)
        } else if (LandscapeInfo.isNative(item.uri)) {
            val metrics = context.resources.displayMetrics
            scope.launch {
                val photoUrl = buildCoverUrl(item)
                val result: Bitmap? = withContext(Dispatchers.IO) {
                    val request = Picasso.get()
                        .load(Uri.parse(photoUrl))
                    // Portrait screens fix the height and landscape screens fix the width. Picasso
                    // keeps the aspect ratio for the 0 side, so a 1080x2340 screen resizes to
                    // height 2340.
                    if (metrics.heightPixels > metrics.widthPixels) {
                        request.resize(0, metrics.heightPixels)
                    } else {
                        request.resize(metrics.widthPixels, 0)
                    }
                    request.loadBitmap()
                }
                loadingState.setValue(false)
                bitmapState.post(result)
            }
        } else if (item.info != null) {
            scope.launch {
                val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                    loadRotatedBitmap(item)
                }
                loadingState.setValue(false)
                bitmapState.post(bitmap)
            }
        }
    }

    /**
     * A bounds-only pass first, then the sample size comes from the image's longer side divided by
     * the screen's shorter side. For example, a 4000x3000 photo on a 1080x1920 screen gives
     * floor(4000/1080)=3, which is passed to sampleSizeFor.
     */
    @Throws(IOException::class)
    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var inputStream: InputStream = zipFile.getInputStream(zipEntry)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        if (!inputStream.markSupported()) {
            inputStream = BufferedInputStream(inputStream)
        }
        // Lets the stream be reset after reading the bounds
        inputStream.mark(1048576)
        BitmapFactory.decodeStream(inputStream, null, options)
        val screenSize: IntArray = ScreenSize.getSize(AppComponents.get().context)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]
        val outWidth = options.outWidth
        val outHeight = options.outHeight
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = LandscapeThumbnailHelper.sampleSizeFor(
            floor(max(outWidth, outHeight).toDouble() / min(screenWidth, screenHeight).toDouble()).roundToInt()
        )
        // The same stream serves the full decode and then the EXIF read, each time rewound or
        // reopened.
        val stream: InputStream = reopenStream(inputStream, zipFile, zipEntry)
        val bitmap = try {
            BitmapFactory.decodeStream(stream, null, decodeOptions)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        } ?: return null
        val exifStream: InputStream = reopenStream(stream, zipFile, zipEntry)
        val rotation: Int = ExifUtils.getRotation(exifStream)
        IoUtils.closeSilently(exifStream)
        // Rotation is taken from the entry's EXIF data, not from the landscape manifest.
        return BitmapTransforms.rotate(bitmap, rotation)
    }

    /**
     * Reads the whole photo into memory once, so the bounds pass, full decode and EXIF read all
     * use the same byte array without reopening. The sample size is computed the same way as in
     * decodeZipEntry.
     */
    @Throws(IOException::class)
    fun decodeFromStream(streamProvider: DataSource): Bitmap? {
        val bytes: ByteArray = PhotoFiles.readBytes(streamProvider.openStream(), true)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        val screenSize: IntArray = ScreenSize.getSize(AppComponents.get().context)
        val screenWidth = screenSize[0]
        val screenHeight = screenSize[1]
        val outWidth = options.outWidth
        val outHeight = options.outHeight
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = LandscapeThumbnailHelper.sampleSizeFor(
            floor(max(outWidth, outHeight).toDouble() / min(
                screenWidth,
                screenHeight
            ).toDouble()).roundToInt()
        )
        val bitmap = try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        // decodeByteArray returns null for undecodable data, and that null is passed on unchanged.
        return if (bitmap != null) {
            BitmapTransforms.rotate(bitmap, ExifUtils.getRotation(ByteArrayInputStream(bytes)))
        } else {
            null
        }
    }
}
