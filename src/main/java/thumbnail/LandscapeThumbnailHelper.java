/*
 * Makes a JPEG thumbnail file from a zip archive by finding its "photo.jpg" entry. The entry is
 * decoded with power-of-two downsampling relative to the screen size, center-cropped to the target
 * size and rotated by its EXIF angle. The landscape manifest's default-view rotation is applied
 * after that. generateThumbnail stores the target size and URI in fields for extractFromUri, which
 * leaves its result in the bitmap field. Content URIs are scanned with ZipInputStream, and the
 * photo is copied to a cache temp file and decoded by decodeThumbnail; other URIs are opened as a
 * ZipFile path and decoded by decodeZipEntry.
 */
package thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import diagnostics.ErrorReporter;

import core.AppComponents;
import app.logging.AppLog;

import files.PhotoFiles;

import content.ContentStreams;

import util.Preconditions;
import display.ScreenSize;

import source.DataSource;
import source.FilePhotoSource;
import source.LandscapeDataSource;

import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

import app.bitmap.BitmapTransforms;

public class LandscapeThumbnailHelper {
	/**
	 * Carries the decoded thumbnail from extractFromUri to generateThumbnail; recycleBitmap
	 * releases it and sets it back to null.
	 */
	private Bitmap bitmap;
	private Context context;
	private int targetHeight;
	private int targetWidth;
	private Uri uri;

	public LandscapeThumbnailHelper() {
		this.context = AppComponents.get().getContext();
	}

	/**
	 * Makes two decode passes over one entry stream: the first reads only the bounds to pick a
	 * sample size, the second decodes. An OutOfMemoryError during decoding becomes an IOException,
	 * and a failed decode returns null.
	 */
	public static Bitmap decodeZipEntry(ZipFile zipFile, ZipEntry zipEntry, int targetWidth, int targetHeight) throws IOException {
		InputStream inputStreamFromZipEntry = zipFile.getInputStream(zipEntry);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds pass consumes the stream, so mark/reset support is needed to rewind it
		// instead of reopening the entry.
		if (!inputStreamFromZipEntry.markSupported()) {
			inputStreamFromZipEntry = new BufferedInputStream(inputStreamFromZipEntry);
		}
		// The mark holds up to 1 MiB; if the bounds pass reads past that, reset fails and
		// resetOrReopen opens the entry again.
		inputStreamFromZipEntry.mark(1048576);
		BitmapFactory.decodeStream(inputStreamFromZipEntry, null, options);
		int[] screenSize = ScreenSize.getSize(AppComponents.get().getContext());
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		int outWidth = options.outWidth;
		int outHeight = options.outHeight;
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		// Example: a 4000×3000 photo on a 1080×1920 screen gives 4000/1080 = 3.7, floored to 3, so
		// the sample size is 4.
		sampleOptions.inSampleSize = sampleSizeFor((int) Math.round(Math.floor(((float) Math.max(outWidth, outHeight)) / Math.min(screenWidth, screenHeight))));
		InputStream stream = resetOrReopen(inputStreamFromZipEntry, zipFile, zipEntry);
		Bitmap decoded;
		try {
			decoded = BitmapFactory.decodeStream(stream, null, sampleOptions);
		} catch (OutOfMemoryError e) {
			throw new IOException("Unable decode image");
		}
		if (decoded == null) {
			return null;
		}
		stream = resetOrReopen(stream, zipFile, zipEntry);
		// EXIF rotation is read from the start of the entry, so the stream is rewound again first.
		int rotation = ExifUtils.getRotation(stream);
		// Rotated by 90 or 270 degrees: width and height trade places.
		if ((rotation / 90) % 2 != 0) {
			int swap = targetHeight;
			targetHeight = targetWidth;
			targetWidth = swap;
		}
		// Scales and center-crops the decoded image to exactly the target size, with the
		// dimensions already swapped for sideways photos.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(decoded, targetWidth, targetHeight);
		decoded.recycle();
		Preconditions.check(!thumbnail.isRecycled(), "thumb is recycled!");
		// A recycled thumbnail is never rotated or returned; the error is logged and null comes
		// back instead.
		if (thumbnail.isRecycled()) {
			AppLog.error("thumb is recycled!");
			return null;
		}
		// The stream is rewound or reopened here only so that it can be closed.
		IoUtils.closeSilently(resetOrReopen(stream, zipFile, zipEntry));
		return BitmapTransforms.rotate(thumbnail, rotation);
	}

	/**
	 * Branches on the URI scheme. Returns false on an IOException, after releasing any bitmap, or
	 * when a content stream can't be opened; otherwise it returns true even if no "photo.jpg"
	 * entry was found, so callers test the bitmap field.
	 */
	private boolean extractFromUri() {
		if (this.uri.getScheme().equals("content")) {
			ZipInputStream zipInputStream = null;
			try {
				InputStream inputFromUri = ContentStreams.open(this.context, this.uri);
				if (inputFromUri == null) {
					return false;
				}
				zipInputStream = new ZipInputStream(inputFromUri);
				while (true) {
					// Scans entries until the archive ends or a bitmap has been decoded.
					ZipEntry nextEntry = zipInputStream.getNextEntry();
					if (nextEntry == null) {
						break;
					}
					String name = nextEntry.getName();
					if (name.equals("photo.jpg")) {
						// The photo bytes come through a separate LandscapeDataSource built from
						// the same URI and entry name, not from zipInputStream.
						LandscapeDataSource landscapeDataSource = new LandscapeDataSource(this.context, this.uri, "photo.jpg");
						// Temp file prefix is the URI's hash in hex, so the same URI gives the
						// same prefix.
						String prefix = Integer.toHexString(this.uri.hashCode());
						File tempFile = writeTempFile(landscapeDataSource, prefix);
						if (tempFile != null) {
							this.bitmap = decodeThumbnail(new FilePhotoSource(tempFile), this.targetWidth, this.targetHeight);
							// The temp copy is removed as soon as decoding has finished.
							tempFile.delete();
						}
					}
					if (this.bitmap != null) {
						break;
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				recycleBitmap();
				return false;
			} finally {
				IoUtils.closeSilently(zipInputStream);
			}
		}
		ZipFile zipFile = null;
		try {
			String path = this.uri.toString().replace("file://", "");
			zipFile = new ZipFile(path);
			Enumeration entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = (ZipEntry) entries.nextElement();
				String name = zipEntry.getName();
				if (name.equals("photo.jpg")) {
					this.bitmap = decodeZipEntry(zipFile, zipEntry, this.targetWidth, this.targetHeight);
				}
				if (this.bitmap != null) {
					break;
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			recycleBitmap();
			return false;
		} finally {
			IoUtils.closeSilently(zipFile);
		}
	}

	private void recycleBitmap() {
		Bitmap bitmap = this.bitmap;
		if (bitmap != null) {
			bitmap.recycle();
			this.bitmap = null;
		}
	}

	// Rewinds the stream to its mark, or opens the entry again if that fails.
	private static InputStream resetOrReopen(InputStream inputStream, ZipFile zipFile, ZipEntry zipEntry) throws IOException {
		try {
			inputStream.reset();
		} catch (IOException e) {
			IoUtils.closeSilently(inputStream);
			inputStream = zipFile.getInputStream(zipEntry);
		}
		return inputStream;
	}

	/**
	 * Copies the data source into a fresh file in the app cache directory and returns it; the
	 * caller deletes it after use.
	 */
	private File writeTempFile(LandscapeDataSource landscapeDataSource, String prefix) throws IOException {
		File tempFile = File.createTempFile(prefix, "_photo.tmp", this.context.getCacheDir());
		// createTempFile has already created an empty file; it is deleted here and recreated by
		// FileOutputStream, and an IOException is thrown if the delete fails.
		if (tempFile.exists() && !tempFile.delete()) {
			throw new IOException("Failed to delete temp file " + tempFile.getAbsolutePath());
		}
		try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
			 InputStream input = landscapeDataSource.openStream()) {
			PhotoFiles.copy(input, fileOutputStream);
		}
		// Backup cleanup in case the caller never deletes the file.
		tempFile.deleteOnExit();
		return tempFile;
	}

	// Rounds up to the next power of two.
	public static int sampleSizeFor(int ratio) {
		// Examples: 0 or less gives 1, 1 gives 1, 3 gives 2^ceil(1.58) = 4, and 8 gives 8.
		return ratio <= 0 ? 1 : (int) Math.pow(2.0d, Math.ceil(Math.log(ratio) / Math.log(2.0d)));
	}

	/**
	 * Returns an existing file at path unchanged without decoding anything. It returns null when
	 * no bitmap could be extracted or when writing fails.
	 */
	public File generateThumbnail(Uri uri, LandscapeInfo landscapeInfo, int width, int height, String path) {
		this.targetWidth = width;
		this.targetHeight = height;
		this.uri = uri;
		File file = new File(path);
		// Parent directories are created before the existence check, so a new file can be written
		// to the path.
		file.getParentFile().mkdirs();
		if (file.exists()) {
			return file;
		}
		extractFromUri();
		if (this.bitmap == null) {
			return null;
		}
		LandscapeViewManifest defaultView = landscapeInfo.getManifest().getDefaultView();
		// The manifest's default-view rotation is applied on top of the EXIF rotation already done
		// during decoding.
		if (defaultView.getRotation() != 0) {
			Matrix matrix = new Matrix();
			matrix.setRotate(defaultView.getRotation());
			Bitmap bitmap = this.bitmap;
			// Builds a rotated copy of the whole bitmap; the unrotated original is recycled and
			// replaced in the field.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), this.bitmap.getHeight(), matrix, false);
			this.bitmap.recycle();
			this.bitmap = bitmap;
		}
		try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
			// JPEG at quality 80; on a write failure the file is deleted and null returned.
			if (!this.bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)) {
				throw new IOException("Can't write " + file);
			}
			fileOutputStream.flush();
		} catch (IOException e) {
			AppLog.warning("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: " + e.toString());
			e.printStackTrace();
			file.delete();
			file = null;
		}
		// The bitmap is released after both a successful and a failed write.
		recycleBitmap();
		return file;
	}

	/**
	 * Follows the same steps as decodeZipEntry, but opens the data source three separate times
	 * (bounds, decode, EXIF) instead of rewinding one stream. Each stream is closed after its own
	 * pass.
	 */
	public Bitmap decodeThumbnail(DataSource dataSource, int width, int height) throws IOException {
		Bitmap bitmap = null;
		InputStream inputFromDataSource = dataSource.openStream();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if (!inputFromDataSource.markSupported()) {
			inputFromDataSource = new BufferedInputStream(inputFromDataSource);
		}
		inputFromDataSource.mark(1048576);
		BitmapFactory.decodeStream(inputFromDataSource, null, options);
		IoUtils.closeSilently(inputFromDataSource);
		int[] screenSize = ScreenSize.getSize(AppComponents.get().getContext());
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		int outWidth = options.outWidth;
		int outHeight = options.outHeight;
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		// Same downsampling rule as decodeZipEntry, based on the longer image side over the
		// shorter screen side.
		sampleOptions.inSampleSize = sampleSizeFor((int) Math.round(Math.floor(((float) Math.max(outWidth, outHeight)) / Math.min(screenWidth, screenHeight))));
		inputFromDataSource = dataSource.openStream();
		try {
			bitmap = BitmapFactory.decodeStream(inputFromDataSource, null, sampleOptions);
		} catch (OutOfMemoryError e) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			throw new IOException("Unable decode image");
		} finally {
			IoUtils.closeSilently(inputFromDataSource);
		}
		if (bitmap == null) {
			return null;
		}
		inputFromDataSource = dataSource.openStream();
		int rotation;
		try {
			// A RuntimeException from EXIF parsing is reported and then rethrown wrapped in an
			// IOException.
			rotation = ExifUtils.getRotation(inputFromDataSource);
		} catch (RuntimeException e) {
			ErrorReporter.report(e);
			throw new IOException("Error getting exif attributes", e);
		} finally {
			IoUtils.closeSilently(inputFromDataSource);
		}
		// Rotated by 90 or 270 degrees: width and height trade places.
		if ((rotation / 90) % 2 != 0) {
			int swap = height;
			height = width;
			width = swap;
		}
		// Width and height may be swapped at this point, so the crop matches the photo's
		// orientation after rotation.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
		bitmap.recycle();
		Preconditions.check(!thumbnail.isRecycled(), "thumb is recycled!");
		if (thumbnail.isRecycled()) {
			AppLog.error("thumb is recycled!");
			return null;
		}
		return BitmapTransforms.rotate(thumbnail, rotation);
	}
}
