/*
 * Loads a landscape photo and its mask into a PhotoData record. The photo can come from a picked
 * image URI, a PNG whose transparent pixels become the mask, another landscape's archive, or the
 * landscape's own zip. Every photo path ends in readPhoto, which reads the bytes, combines
 * rotation sources, picks a power-of-two sample size, probes memory, then decodes and rotates. The
 * helper also writes photo blobs into zip entries, maps directory ids to paths, finds free .yla
 * names, and builds and handles the image picker. buildImagePickerIntent stores photoUri, which
 * handleActivityResult later returns for camera results. targetSize and memoryFactor change how
 * readPhoto sizes its output.
 */
package app.photo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import dirs.AppDirs;

import files.PhotoFiles;
import app.logging.AppLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import diagnostics.ErrorReporter;
import debug.DebugFlags;

import rs.lib.mp.pixi.Size;

import device.MemoryInfo;
import content.ContentStreams;
import i18n.Strings;
import display.ScreenSize;
import util.Preconditions;

import source.DataSource;
import source.UriDataSource;
import source.ZipEntrySource;
import source.LandscapeDataSource;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.NotEnoughMemoryException;

/**
 * Keeps per-instance state shared across calls, so one instance should serve one picker round-trip
 * and its loads.
 */
public class PhotoLandscapeHelper {
    private static final String TAG = "PhotoLandscapeHelper";
    /**
     * Not matched by any case in getDirectoryPath, so it resolves to the default external
     * landscape folder.
     */
    public static final int STORAGE_AUTHOR_LANDSCAPES = 1;
    /**
     * getDirectoryPath maps this id to ".landscapes_temp" under the external cache directory.
     */
    public static final int STORAGE_LANDSCAPE_TEMP_FILES = 5;
    private final Context context;
    /**
     * Output file URI set by buildImagePickerIntent and handed back by applyCameraOutput when the
     * camera result arrives.
     */
    private Uri photoUri;
    /**
     * When non-null, non-edit reads decode to this size, and a failed memory probe throws instead
     * of downsampling further.
     */
    private Size targetSize;
    /**
     * Multiplier applied to the raw bitmap byte count in estimateMemoryMb, to leave room for the
     * extra buffers needed alongside the decoded photo.
     */
    private int memoryFactor = 7;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }


    /**
     * Returns null when the provider refuses access, so callers must check for null before using
     * the cursor.
     */
    public static Cursor query(Context context, Uri uri) {
        try {
            return context.getContentResolver().query(uri, null, null, null, null);
        }
        catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Allocates a throwaway array of the requested size; an OutOfMemoryError propagates to
     * readPhoto's loop as the signal to back off, and gc runs afterwards to release the probe.
     */
    private void testMemoryAllocation(long amount) {
        byte[] tst = new byte[(int) amount];
        AppLog.info(TAG, "testMemoryAllocation: testing OK.");
        Runtime.getRuntime().gc();
    }

    /**
     * Takes log2, then rounds it up or down. For example, 6 gives log2 ≈ 2.585: rounding down
     * yields 4 and rounding up yields 8. Values of 0 or less give 1.
     */
    public static int roundToPowerOfTwo(int value, boolean up) {
        if (value <= 0) return 1;
        double x = (Math.log(value) / Math.log(2));
        double r = up ? Math.ceil(x) : Math.floor(x);
        return (int) Math.pow(2, r);
    }

    public static String toYlaFileName(String name) {
        return name + ".yla";
    }

    /**
     * Returns an empty list when the directory is missing or cannot be read, since listFiles
     * returns null then; entries keep listFiles order.
     */
    public static List<File> list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return Collections.emptyList();
        List<File> list = new ArrayList<>();
        for (File item : files) {
            boolean ok = item.isFile() && item.getName().endsWith(".yla");
            if (!ok) continue;
            list.add(item);
        }
        return list;
    }

    /**
     * A null decode result is turned into an IOException so callers never get a null bitmap; the
     * entry stream is closed on every path.
     */
    private Bitmap decodeZipEntry(ZipEntry zipEntry, ZipFile zipFile) throws IOException {
        InputStream stream = null;
        try {
            stream = zipFile.getInputStream(zipEntry);
            Bitmap result = BitmapFactory.decodeStream(stream);
            if (result == null) {
                throw new IOException("Problem decoding stream for " + zipEntry.getName());
            }
            return result;
        } finally {
            if (stream != null) IoUtils.closeSilently(stream);
        }
    }


    public File getFile(String name, int dirId) {
        return new File(getDirectoryPath(dirId), name);
    }

    /**
     * The manifest name plus ".yla"; for example, "Forest" becomes "Forest.yla".
     */
    public static String getLandscapeFileName(LandscapeInfo info) {
        LandscapeManifest manifest = info.getManifest();
        String name = manifest.getName();
        name = toYlaFileName(name);
        return name;
    }

    /**
     * Adds the provider's orientation column to the caller's base rotation modulo 360; for
     * example, 270 + 90 = 360 becomes 0, so no rotation is applied.
     */
    private int computeRotation(PhotoData photoData, int rotation) {
        int orientation = readExifOrientation(photoData.sourcePhotoUri);
        rotation = orientation + rotation;
        rotation = rotation % 360;
        return rotation;
    }

    /**
     * Integer math truncates at each step. For example, 2000x1500 gives 3,000,000 px, times 4
     * bytes is 12,000,000, times the factor 7 is 84,000,000 bytes, which is 82031 KB and then 80
     * MB.
     */
    private int estimateMemoryMb(int w, int h) {
        int bpp = 4 /*ARGB_8888*/;
        int bytes = w * h * bpp;
        bytes = bytes * memoryFactor;
        int kbs = bytes / 1024;
        int mbs = kbs / 1024;
        return mbs;
    }

    /**
     * Amount is in MB and gets 20% headroom rounded up. For example, 12 becomes 12 + ceil(2.4) =
     * 15, which is compared against the available memory rounded to whole MB.
     */
    private boolean canAllocate(long amount) {
        amount = amount + Math.round(Math.ceil(amount * 0.2f));
        long availableMbs = Math.round(MemoryInfo.getAvailableMemory());
        return availableMbs >= amount;
    }

    /**
     * A null result intent counts as a camera capture, so the result falls back to the stored
     * photoUri.
     */
    private boolean isImageCaptureIntent(Intent intent) {
        return intent == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    private boolean sameSize(Bitmap bitmap1, Bitmap bitmap2) {
        return bitmap1.getWidth() == bitmap2.getWidth() &&
                bitmap1.getHeight() == bitmap2.getHeight();
    }

    /**
     * Checks the MIME type first, then falls back to a ".png" suffix on the last path segment for
     * providers that report no type.
     */
    private boolean isPngSource(PhotoData photoData) {
        String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
        if (type != null && type.toLowerCase().contains("png")) return true;
        Uri uri = photoData.sourcePhotoUri;
        if (uri == null) return false;
        String name = uri.getLastPathSegment();
        if (name == null) return false;
        return name.toLowerCase().endsWith(".png");
    }

    /**
     * Reads the PNG, then builds a mask of the same size: each pixel with alpha below 255 becomes
     * opaque red, and every other pixel becomes 0.
     */
    private void loadDataFromPngSource(PhotoData photoData) {
        try {
            AppLog.info(TAG, "loadDataFromPngSource: reading image ...");
            photoData.photo = readPhoto(photoData,
                    new UriDataSource(context, photoData.sourcePhotoUri), 0);
            AppLog.info(TAG, "loadDataFromPngSource: generating mask and horizon level detection");
            Bitmap source = photoData.photo;
            // The mutable ARGB copy only provides a bitmap of matching size and config; all its
            // pixels are overwritten below.
            Bitmap mask = source.copy(Bitmap.Config.ARGB_8888, true);
            int pixelCount = source.getWidth() * source.getHeight();
            int sourcePixels[] = new int[pixelCount];
            int maskPixels[] = new int[pixelCount];
            int maskedPixelsColor = Color.argb(255, 255, 0, 0);
            source.getPixels(sourcePixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
            int horizonIndex = -1;
            for (int i = 0; i < pixelCount; i++) {
                boolean transparentPixel = Color.alpha(sourcePixels[i]) < 255;
                if (transparentPixel) {
                    maskPixels[i] = maskedPixelsColor;
                    // Tracks the lowest row holding a transparent pixel. For example, with width
                    // 100, pixel index 4550 lies in row 45.
                    horizonIndex = Math.max(horizonIndex, i / source.getWidth());
                } else {
                    maskPixels[i] = 0;
                }

            }
            // The horizon is changed only when some pixel was transparent. The manifest is copied
            // first so the original manifest object stays unmodified.
            if (horizonIndex >= 0) {
                LandscapeManifest manifest = photoData.landscapeInfo.getManifest().copy();
                manifest.getDefaultView().setHorizonLevel(horizonIndex);
                photoData.landscapeInfo.setManifest(manifest);
            }
            mask.setPixels(maskPixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
            photoData.mask = mask;
        } finally {
            IoUtils.closeSilently(null);
        }
        AppLog.info(TAG, "loadDataFromPngSource: finished");
    }

    /**
     * The MIME type is only logged here; isPngSource makes the actual choice between the
     * alpha-mask path and a plain photo read.
     */
    private void loadDataFromSource(PhotoData photoData) {
        String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
        AppLog.info(TAG, "loadDataFromSource: dataType=%s", type);
        boolean png = isPngSource(photoData);
        if (png) {
            loadDataFromPngSource(photoData);
        } else {
            photoData.photo = readPhoto(photoData, new UriDataSource(context, photoData.sourcePhotoUri), 0);
        }
    }

    /**
     * Reads "photo.jpg" from the other landscape's archive and passes that landscape's manifest
     * rotation as the base rotation.
     */
    private void loadFromSourceLandscape(PhotoData photoData) {
        AppLog.info(TAG, "loadFromSourceLandscape: source photoData=%s", photoData.sourceData);
        photoData.photo = readPhoto(photoData, new LandscapeDataSource(context,
                Uri.parse(photoData.sourceData.landscapeInfo.getId()), "photo.jpg"), photoData.sourceData.landscapeInfo.getDefaultView().getManifest().getRotation());
    }

    private void applyCameraOutput(PhotoResult result) {
        result.uri = photoUri;
        result.hasPhoto = true;
    }

    /**
     * Wraps a picked image in a temporary "#temp" landscape of type "picture" that needs outline
     * blur.
     */
    private void applyPickedUri(Uri uri, PhotoResult result) {
        LandscapeInfo landscapeInfo = new LandscapeInfo("#temp");
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setType("picture");
        manifest.getDefaultView().setOutlineBlurRequired(true);
        landscapeInfo.setManifest(manifest);
        result.hasPhoto = true;
        result.info = landscapeInfo;
        result.uri = uri;
        String path = uri.toString();
        boolean file = TextUtils.isEmpty(uri.getScheme()) && path.startsWith("/");
        if (file) {
            result.uri = Uri.parse("file://" + path);
        }
    }

    /**
     * Returns the "orientation" column of the first row, or 0 when the URI is null, the query is
     * refused, there are no rows, or the column is absent.
     */
    public int readExifOrientation(Uri uri) {
        if (uri == null) return 0;
        Cursor cursor = query(context, uri);
        int result = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("orientation");
                if (index != -1) {
                    result = cursor.getInt(index);
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Scans the zip stream from the start and decodes the entry whose name matches. It returns
     * null when no entry decodes, and the stream is closed on every path.
     */
    private Bitmap readZipEntryBitmap(Uri uri, String name) throws IOException {
        ZipInputStream stream = new ZipInputStream(ContentStreams.open(context, uri));
        Bitmap result = null;
        try {
            while (true) {
                ZipEntry entry = stream.getNextEntry();
                if (entry == null) break;
                boolean found = entry.getName().equals(name);
                if (!found) continue;
                result = BitmapFactory.decodeStream(stream);
            }
        } finally {
            stream.close();
        }
        return result;
    }

    /**
     * Decodes the source so it fits the mask (edit mode), the target size, or the screen, lowering
     * resolution until a memory probe succeeds.
     */
    private Bitmap readPhoto(PhotoData photoData, DataSource dataSource, int rotation) {
        try {
            // Edit mode means the photo must match the dimensions of the mask already in
            // photoData.
            boolean editMode = !photoData.hasSource();
            boolean strictSize = targetSize != null;
            AppLog.info(TAG, "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s",
                    rotation, editMode, strictSize, dataSource, photoData
            );
            // The whole source is held in memory and kept as rawData; it is decoded twice from
            // this array, once for bounds and once for pixels.
            byte[] data = PhotoFiles.readBytes(dataSource.openStream(), true);
            photoData.rawData = data;
            rotation = computeRotation(photoData, rotation);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels;
            // negative values mean the data is not a decodable image.
            options.inJustDecodeBounds = true;
            int w, h;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            boolean error = options.outWidth < 0 || options.outHeight < 0;
            if (error) throw new IOException("Can't decoding image");
            int[] sizes = ScreenSize.getSize(context);
            w = sizes[0];
            h = sizes[1];

            int destWidth = w;
            int destHeight = h;
            // In edit mode the mask dimensions win so photo and mask line up pixel for pixel;
            // otherwise targetSize, when set, replaces the screen size.
            if (editMode) {
                destWidth = photoData.mask.getWidth();
                destHeight = photoData.mask.getHeight();
            } else {
                if (strictSize) {
                    destWidth = (int) targetSize.width;
                    destHeight = (int) targetSize.height;
                }
            }
            AppLog.info(TAG, "readPhoto: destination width=%d, height=%d", destWidth, destHeight);
            AppLog.info(TAG, "readPhoto: raw image width=%d, height=%d ", options.outWidth, options.outHeight);
            int sampleSize;
            // From here on, photoWidth and photoHeight hold the raw width and height. They are
            // swapped below when the rotation is 90 or 270 degrees, so later math uses the size
            // after rotation.
            photoData.photoWidth = options.outWidth;
            photoData.photoHeight = options.outHeight;
            // EXIF is consulted only when no rotation has been found yet. Because && binds tighter
            // than ||, it is read when the source URI is null or its scheme is neither http nor
            // https.
            if (rotation == 0) {
                boolean readExif = photoData.sourcePhotoUri == null || !"http".equalsIgnoreCase(photoData.sourcePhotoUri.getScheme()) &&
                        !"https".equalsIgnoreCase(photoData.sourcePhotoUri.getScheme());
                if (readExif) {
                    rotation = ExifUtils.getRotation(new ByteArrayInputStream(data));
                }
            }
            // For 90 or 270 degrees, width and height are swapped so the scale math below uses the
            // upright size.
            if (rotation % 180 != 0) {
                w = photoData.photoWidth;
                h = photoData.photoHeight;
                photoData.photoHeight = w;
                photoData.photoWidth = h;
            }
            float sourceToDestFactor;
            // Edit mode scales by width only. A factor within 0.01 below an integer is snapped up:
            // 4000 / 1001 ≈ 3.996 becomes 4, so the floor below yields 4 rather than 3.
            if (editMode) {
                sourceToDestFactor = photoData.photoWidth / (float) destWidth;
                double factor = sourceToDestFactor;
                boolean same = Math.ceil(factor) - factor < 0.01;
                if (same) {
                    factor = Math.ceil(factor);
                    sourceToDestFactor = (float) factor;
                    AppLog.info(TAG, "readPhoto: rounding scale factor to %f", sourceToDestFactor);
                }
            } else {
                // The longest photo side over the shortest destination side fits either
                // orientation. For example, 4000x3000 on a 1080x1920 screen gives 3.70, floor 3,
                // rounded down to 2.
                sourceToDestFactor = Math.max(photoData.photoWidth, photoData.photoHeight) / (float) Math.min(destWidth, destHeight);
            }
            // Flooring and rounding down to a power of two keep the decoded image at least as
            // large as the destination; factors below 1 become 1.
            sampleSize = (int) Math.round(Math.floor(sourceToDestFactor));
            sampleSize = roundToPowerOfTwo(sampleSize, false);
            // Sample sizes above 16 are refused with NotEnoughMemoryException instead of producing
            // a tiny image.
            int maxSize = 16;
            boolean gracefulExit = sampleSize <= maxSize;
            // Each pass estimates MB at the current sample size, adds 20% headroom, and probes an
            // allocation of that many bytes; a successful probe ends the loop.
            while (gracefulExit) {
                AppLog.info(TAG, "readPhoto: sample size %d", sampleSize);
                int requiredMb = estimateMemoryMb(photoData.photoWidth / sampleSize, photoData.photoHeight / sampleSize);
                requiredMb = (int) (requiredMb + Math.round(Math.ceil(requiredMb * 0.2f)));
                long availableMb = Math.round(MemoryInfo.getAvailableMemory());
                AppLog.info(TAG, "readPhoto: testing memory capability. Required %d Mb, available %d Mb",
                        requiredMb, availableMb);
                long requiredBytes = requiredMb * 1024L * 1024L;
                try {
                    testMemoryAllocation(requiredBytes);
                    break;
                } catch (OutOfMemoryError e) {
                    AppLog.info(TAG, "testMemoryAllocation: testing FAILED");
                    // Edit mode cannot change the sample size without breaking mask alignment, so
                    // it keeps the size and turns off the costlier editors instead.
                    if (editMode) {
                        photoData.setMaskEditEnabled(false);
                        // Photo size in MB at this sample size. For example, 2000x1500 gives 11
                        // MB, so horizon editing needs 40 MB available (33 plus 7 headroom) and
                        // crop editing needs 32 MB (26 plus 6).
                        long photoSize = photoData.photoWidth / sampleSize * (photoData.photoHeight / sampleSize) * 4 / 1024 / 1024;
                        photoData.setHorizonEditEnabled(canAllocate(3 * photoSize));
                        photoData.setCropEditEnabled(canAllocate(photoSize * 2 + 2 * 2));
                        AppLog.warning(TAG, "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photoData.isCropEditEnabled(), photoData.isHorizonEditEnabled());
                        break;
                    }
                    // A strict target size cannot be met at a lower resolution, so the read fails
                    // outright.
                    if (strictSize) {
                        AppLog.warning(TAG, "readPhoto: not enough memory for strict size photo and all needed buffers");
                        throw new NotEnoughMemoryException("Not enough memory");
                    }
                    // Otherwise the resolution is halved in each dimension and the probe is
                    // retried, until the size passes 16.
                    sampleSize = sampleSize * 2;
                    gracefulExit = sampleSize <= maxSize;
                }
            }
            // Also reached when the first sample size already exceeded 16 and the loop never ran.
            if (sampleSize > maxSize) {
                AppLog.warning(TAG, "readPhoto: max sample size reached!!!");
                throw new NotEnoughMemoryException("Not enough memory");
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            // Stored so callers can map between decoded and full-size coordinates.
            photoData.sampleSize = sampleSize;
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
                if (bitmap == null) throw new IOException("Can't load photo");
                if (rotation != 0) {
                    Matrix m = new Matrix();
                    m.setRotate(rotation);
                    // The rotated copy replaces the decoded bitmap, which is recycled at once to
                    // free its memory.
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                    bitmap.recycle();
                    bitmap = rotated;
                }
            } catch (OutOfMemoryError e) {
                boolean bitmapCreated = bitmap != null;
                if (bitmapCreated) bitmap.recycle();
                throw e;
            }
            AppLog.info(TAG, "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d",
                    bitmap.getWidth(), bitmap.getHeight(), rotation, photoData.sampleSize
            );
            // A mismatch with the mask throws in debug builds; otherwise it is only reported and
            // the bitmap is still returned.
            if (photoData.mask != null && !sameSize(bitmap, photoData.mask)) {
                AppLog.warning(TAG, "Photo size differs from mask");
                RuntimeException ex = new RuntimeException("Photo size differs from mask");
                if (DebugFlags.enabled) {
                    throw ex;
                } else {
                    ErrorReporter.instance.report(ex);
                }
            }
            return bitmap;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type is never produced; it lets callers write "throw sneakyThrow(t)" so the
        // compiler treats the branch as ending.
        throw (T) thrown;
    }

    /**
     * Takes effect on later readPhoto calls; a larger factor makes the memory estimate stricter
     * and pushes toward larger sample sizes.
     */
    public void setMemoryFactor(int factor) {
        memoryFactor = factor;
    }

    /**
     * Passing null restores screen-size decoding for non-edit reads.
     */
    public void setTargetSize(Size size) {
        targetSize = size;
    }

    /**
     * Copies the source in 8 KB chunks and flushes, but leaves zipStream open for the caller, who
     * owns it; only the input is closed.
     */
    public void writePhotoBlob(OutputStream zipStream, DataSource dataSource)
            throws IOException {
        AppLog.info(TAG, "writePhotoBlob");
        InputStream inputStream = null;
        byte[] buffer = new byte[8 * 1024];
        try {
            inputStream = dataSource.openStream();
            if (inputStream == null) throw new IOException("writePhotoBlob: problem openning stream");
            int length = 0;
            long totalSize = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                zipStream.write(buffer, 0, length);
                totalSize += length;
            }
            zipStream.flush();
            AppLog.info(TAG, "writePhotoBlob: %d bytes written", totalSize);
        } finally {
            IoUtils.closeSilently(inputStream);
        }
    }

    /**
     * Reads the whole source once to fill in size and CRC32 before any data is written. Compressed
     * size is set equal to size, as for an entry stored without compression. The source is opened
     * again to write the data, so it must yield the same bytes each time.
     */
    public void configurePhotoBlobZipEntry(DataSource dataSource, ZipEntry zipEntry)
            throws IOException {
        AppLog.info(TAG, "configurePhotoBlobZipEntry");
        InputStream inputStream = null;
        byte[] buffer = new byte[8 * 1024];
        CRC32 crc32 = new CRC32();
        try {
            inputStream = dataSource.openStream();
            long totalLength = 0;
            if (inputStream == null) throw new IOException("configurePhotoBlobZipEntry: problem opennig stream");
            while (true) {

                int length = inputStream.read(buffer);
                boolean eof = length == -1;
                if (eof) break;
                totalLength += length;
                crc32.update(buffer, 0, length);
            }
            zipEntry.setSize(totalLength);
            zipEntry.setCompressedSize(totalLength);
            zipEntry.setCrc(crc32.getValue());
        } finally {
            IoUtils.closeSilently(inputStream);
        }
    }

    /**
     * The index starts at 1 and is incremented before use, so the first suffix tried is _2. For
     * example, "Forest" becomes "Forest_2" when Forest.yla exists. The name is returned without
     * the ".yla" extension.
     */
    public String findFreeFileName(String suggestedName, int dirId) {
        File dir = new File(getDirectoryPath(dirId));
        int index = 1;
        String newName = suggestedName;
        File file = new File(dir, toYlaFileName(newName));
        while (true) {
            boolean exists = file.exists();
            if (!exists) break;
            index++;
            newName = suggestedName + "_" + index;
            file = new File(dir, toYlaFileName(newName));
        }
        return newName;
    }

    /**
     * Only builds a path; no directory is created. Id 4 uses the external cache, falling back to
     * the internal cache, id 3 uses the internal cache, id 5 uses the external cache, and every
     * other id uses the app folder on external storage.
     */
    public String getDirectoryPath(int dirId) {
        String res;
        switch (dirId) {
            case 4: {
                File cacheDir = context.getExternalCacheDir();
                if (cacheDir == null) {
                    cacheDir = context.getCacheDir();
                }
                res = new File(cacheDir, "imported_landscapes").getAbsolutePath();
                break;
            }
            case 3: {
                res = new File(context.getCacheDir().getAbsolutePath(), ".thumbnails").getAbsolutePath();
                break;
            }
            case STORAGE_LANDSCAPE_TEMP_FILES: {
                File cacheDir = context.getExternalCacheDir();
                res = new File(cacheDir, ".landscapes_temp").getAbsolutePath();
                break;
            }
            default:
                res = Environment.getExternalStorageDirectory()
                        + File.separator
                        + AppDirs.getAppDirName()
                        + File.separator
                        + "landscape";
        }
        return res;
    }

    /**
     * Create launch intent list to pick image
     */
    public Intent buildImagePickerIntent() throws Exception {
        // Each call makes a fresh random jpg path and overwrites photoUri, so only the most recent
        // picker's camera output is returned.
        File dir = new File(Environment.getExternalStorageDirectory() +
                File.separator + AppDirs.getAppDirName() + "/camera" + File.separator);
        dir.mkdirs();
        String fileName = UUID.randomUUID().toString() + ".jpg";
        File output = new File(dir, fileName);
        photoUri = Uri.fromFile(output);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) throw new Exception("Can't find package manager");
        // One explicit intent per camera activity, each with the output URI, is offered as an
        // initial intent next to the gallery pick chooser.
        List<ResolveInfo> captureIntentList = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : captureIntentList) {
            if (res.activityInfo == null) continue;
            // A fresh copy per activity keeps each list entry's component and package separate.
            captureIntent = new Intent(captureIntent);
            final ComponentName componentName = new ComponentName(res.activityInfo.packageName, res.activityInfo.name);
            final String packageName = res.activityInfo.packageName;
            captureIntent.setComponent(componentName);
            captureIntent.setPackage(packageName);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            cameraIntents.add(captureIntent);
        }
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent res = Intent.createChooser(intent, Strings.get("Select source"));
        res.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        return res;
    }


    /**
     * Returns a new bitmap and leaves the input bitmap for the caller to recycle.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        Matrix matrix = new Matrix();
        rotate = rotate % 360;
        matrix.setRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Load photo or landscape data to create photo record
     */
    public PhotoData loadPhotoOrLandscape(PhotoData photoData) throws IOException {
        AppLog.info(TAG, "loadPhotoOrLandscape: photoData=%s", photoData);
        // Priority: a source photo URI, then a source landscape, then the landscape's own archive.
        if (photoData.sourcePhotoUri != null) {
            loadDataFromSource(photoData);
        } else if (photoData.sourceData != null) {
            loadFromSourceLandscape(photoData);
        } else {
            InputStream inputStream = null;
            ZipFile file = null;
            try {
                String path = photoData.landscapeInfo.getId();
                Uri uri = Uri.parse(path);
                // A content URI can only be read as a stream, so the mask is found by scanning the
                // zip. It is loaded first because edit-mode readPhoto sizes the photo to the mask.
                if (photoData.landscapeInfo.isContentUri()) {
                    if (photoData.mask == null) {
                        AppLog.info(TAG, "loadPhotoOrLandscape: reading mask ...");
                        Bitmap mask = readZipEntryBitmap(uri, "mask.png");
                        photoData.mask = mask;
                        if (mask == null) {
                            throw new IOException(String.format("loadPhotoOrLandscape: problem loading mask"));
                        } else {
                            AppLog.info(TAG, "loadPhotoOrLandscape: loaded mask %d x %d", mask.getWidth(), photoData.mask.getHeight());
                        }
                    }

                    photoData.photo = readPhoto(photoData, new LandscapeDataSource(context, uri, "photo.jpg"), 0);
                } else {
                    // A local file allows random access through ZipFile, and a missing entry is
                    // reported as an IOException.
                    String dataPath = photoData.landscapeInfo.getLocalPath();
                    Preconditions.checkNotNull(dataPath, "localPath NULL!");
                    file = new ZipFile(dataPath);
                    if (photoData.mask == null) {
                        AppLog.info(TAG, "loadPhotoOrLandscape: reading mask ...");
                        ZipEntry maskEntry = file.getEntry("mask.png");
                        if (maskEntry == null)
                            throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", "mask.png"));
                        Bitmap mask = decodeZipEntry(maskEntry, file);
                        photoData.mask = mask;
                        AppLog.info(TAG, "loadPhotoOrLandscape: loaded mask %d x %d", mask.getWidth(), mask.getHeight());
                    }

                    String photoName = "photo.jpg";
                    ZipEntry photoEntry = file.getEntry(photoName);
                    if (photoEntry == null)
                        throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", photoName));
                    inputStream = file.getInputStream(photoEntry);

                    photoData.photo = readPhoto(photoData, new ZipEntrySource(photoEntry, file), 0);
                }

            } catch (Throwable e) {
                if (photoData.mask != null) {
                    photoData.mask.recycle();
                    photoData.mask = null;
                }
                throw e;
            } finally {
                IoUtils.closeSilently(inputStream);
                IoUtils.closeSilently(file);
            }
        }
        return photoData;
    }

    /**
     * Handles only RESULT_OK for request code 100; any other result returns the new PhotoResult
     * unchanged.
     */
    public PhotoResult handleActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoResult result = new PhotoResult();
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            result.success = true;
            if (isImageCaptureIntent(data)) {
                applyCameraOutput(result);
            } else {
                Uri uri = data.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    // Paths ending in "yla" are not accepted as photos: debug builds fail the
                    // precondition, and other builds mark the result unsuccessful.
                    if (!path.endsWith("yla")) {
                        applyPickedUri(uri, result);
                    } else {
                        Preconditions.checkArgument(!DebugFlags.enabled, "NOT implemented");
                        result.success = false;
                    }
                } else {
                    result.success = false;
                }
            }
        }
        return result;
    }
}
