/*
 * Carries one photo's landscape editing state: bitmaps, size and sample data, edit-permission
 * flags, source URI, LandscapeInfo and an optional nested PhotoData it was derived from. Instances
 * come from a LandscapeInfo, a source URI or another PhotoData, from copying, or from a Parcel,
 * and every constructor except the private no-argument one ends in validate. When
 * DebugFlags.enabled is set, validate throws unless a landscape is present and the data is local,
 * new or has a local path. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order; no Bitmap field, rawData or isCached passes through a Parcel.
 */
package app.photo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import debug.DebugFlags;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

public class PhotoData implements Parcelable {
    /**
     * None of the Bitmap fields are written by writeToParcel, so an instance rebuilt from a Parcel
     * has all four null.
     */
    public transient Bitmap mask;
    public transient Bitmap photo;
    public transient Bitmap thumbnail;
    public transient Bitmap previewBitmap;

    /**
     * Not parcelled; updateFrom overwrites it even with null.
     */
    public byte [] rawData;

    public Uri sourcePhotoUri;

    public int sampleSize;
    public int photoWidth;
    public int photoHeight;

    public LandscapeInfo landscapeInfo;

    private boolean isNewPhoto;
    /**
     * Kept as a string; getSourceUri parses a new Uri on each call and returns null when unset.
     */
    private String sourceUriString;

    private boolean isLocal;
    /**
     * Copied only by the copy constructor; never parcelled and never read here.
     */
    private boolean isCached;
    private boolean isMaskEditEnabled = true;
    private boolean isHorizonEditEnabled = true;
    private boolean isCropEditEnabled = true;
    private boolean isRotated;

    public boolean isBackedUp;

    /**
     * Parcelled inside a Bundle and recycled along with this instance by recycle.
     */
    public PhotoData sourceData;

    /**
     * Marks the data local and uses the landscape id as source URI; the private constructor skips
     * validate.
     */
    public static PhotoData fromLandscapeInfo(LandscapeInfo info) {
        PhotoData result = new PhotoData();

        result.landscapeInfo = info;
        result.setLocal(true);
        result.setSourceUri(Uri.parse(info.getId()));

        return result;
    }

    /**
     * Example: landscapeInfo set, isLocal false, no source and a null local path falls through and
     * throws; a null landscapeInfo always throws.
     */
    private void validate() {
        if (!DebugFlags.enabled) return;

        boolean isNew = sourcePhotoUri != null || sourceData != null;
        boolean hasLandscapeInfo = landscapeInfo != null;

        if (hasLandscapeInfo) {
            if (isLocal() || isNew || landscapeInfo.getLocalPath() != null) {
                return;
            }
        }

        String localPath = landscapeInfo == null ? null : landscapeInfo.getLocalPath();

        String formatted = String.format("isNew=%b, hasLandscapeInfo=%b, localPath=%s", isNew, hasLandscapeInfo, localPath);

        throw new RuntimeException("PhotoData instance is invalid: " + formatted);
    }

    /**
     * Zero sizes and null landscapeInfo, photo, mask, thumbnail or sourcePhotoUri keep the current
     * values, while rawData and sourceData are replaced even with null. For example,
     * data.sampleSize 0 leaves a current 4 in place. isRotated and isCached are not copied.
     */
    public void updateFrom(PhotoData data) {
        isNewPhoto = data.isNewPhoto;
        isHorizonEditEnabled = data.isHorizonEditEnabled();
        isCropEditEnabled = data.isCropEditEnabled();
        isMaskEditEnabled = data.isMaskEditEnabled();
        if (data.sampleSize != 0) {
            sampleSize = data.sampleSize;
        }
        if (data.photoHeight != 0) {
            photoHeight = data. photoHeight;
        }
        if (data.photoWidth != 0) {
            photoWidth = data.photoWidth;
        }
        isLocal = data.isLocal;
        sourceUriString = data.sourceUriString;

        if (data.landscapeInfo != null) {
            landscapeInfo = data.landscapeInfo;
        }

        if (data.photo != null) {
            photo = data.photo;
            // TODO: recycle photo here?
        }

        rawData = data.rawData;

        if (data.mask != null) {
            mask = data.mask;
            // TODO: recycle mask here?
        }

        if (data.thumbnail != null) {
            thumbnail = data.thumbnail;
        }

        if (data.sourcePhotoUri != null) {
            sourcePhotoUri = data.sourcePhotoUri;
        }

        sourceData = data.sourceData;

        validate();
    }

    public Uri getSourceUri() {
        if (sourceUriString == null) return null;
        return Uri.parse(sourceUriString);
    }

    public boolean isCropEditEnabled() {
        return isCropEditEnabled;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isNewPhoto() {
        return isNewPhoto;
    }

    public boolean isRotated() {
        return isRotated;
    }

    public boolean isHorizonEditEnabled() {
        return isHorizonEditEnabled;
    }

    public boolean isMaskEditEnabled() {
        return isMaskEditEnabled;
    }

    public boolean hasSource() {
        return sourcePhotoUri != null || sourceData != null;
    }

    /**
     * True when both photo and mask are null, or when any one that is present is recycled; for
     * example, mask null with a live photo gives false.
     */
    public boolean isRecycled() {
        if ((mask != null || photo != null) &&
                (mask == null || !mask.isRecycled()) &&
                (photo == null || !photo.isRecycled())) {
            return false;
        }

        return true;
    }

    /**
     * Recurses through the sourceData chain; thumbnail and previewBitmap are left untouched.
     */
    public void recycle() {
        recyclePhoto();
        recycleMask();

        if (sourceData != null) {
            sourceData.recycle();
        }
    }

    public void recycleMask() {
        if (mask != null) {
            mask.recycle();
            mask = null;
        }
    }

    public void recyclePhoto() {
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
    }

    /**
     * The uri must be non-null, since toString is called on it directly.
     */
    public void setSourceUri(Uri uri) {
        this.sourceUriString = uri.toString();
    }

    public void setNewPhoto(boolean newPhoto) {
        isNewPhoto = newPhoto;
    }

    public void setRotated(boolean rotated) {
        isRotated = rotated;
    }

    public void setCropEditEnabled(boolean enabled) {
        isCropEditEnabled = enabled;
    }

    public void setLocal(boolean local) {
        this.isLocal = local;
    }

    public void setHorizonEditEnabled(boolean enabled) {
        isHorizonEditEnabled = enabled;
    }

    @Override
    public String toString() {
        // Throws if landscapeInfo is null. isNew reports hasSource().
        boolean wantSky = landscapeInfo.getDefaultView().getManifest().getWantSky();
        String s = String.format(Locale.US, "%s: [sourcePhotoUri=%s, photoWidth=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b, wantSky=%b, photo=%s, mask=%s]",
                super.toString(), sourcePhotoUri, photoWidth, landscapeInfo, sampleSize, hasSource(), wantSky, photo, mask);

        return s;
    }

    public void setMaskEditEnabled(boolean enabled) {
        isMaskEditEnabled = enabled;
    }

    public static final Parcelable.Creator<PhotoData> CREATOR
            = new Parcelable.Creator<PhotoData>() {
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Throws if landscapeInfo is null; the field order here must match the Parcel constructor
     * exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int f) {
        dest.writeInt(isNewPhoto ? 1 : 0);
        dest.writeInt(isHorizonEditEnabled ? 1 : 0);
        dest.writeInt(isCropEditEnabled ? 1 : 0);
        dest.writeInt(isMaskEditEnabled ? 1 : 0);
        dest.writeInt(sampleSize);
        dest.writeInt(photoWidth);
        dest.writeInt(photoHeight);
        dest.writeInt(isLocal ? 1 : 0);
        dest.writeString(sourceUriString);
        dest.writeString(landscapeInfo.getLocalPath());
        dest.writeString(landscapeInfo.getManifest().serializeToString());
        dest.writeParcelable(sourcePhotoUri, 0);
        dest.writeInt(isRotated ? 1 : 0);
        dest.writeInt(isBackedUp ? 1 : 0);

        // The Bundle is written even when empty so the reader can call readBundle without a flag.
        Bundle bundle = new Bundle();

        if (sourceData != null) {
            bundle.putParcelable("sourceLandscape", sourceData);
        }

        dest.writeBundle(bundle);
    }

    /**
     * Shallow copy in which the bitmaps and sourceData are shared, so recycling one copy affects
     * the other. isHorizonEditEnabled, isCropEditEnabled and isRotated are not copied.
     */
    public PhotoData(PhotoData data) {

        // isCached is copied here, unlike in updateFrom; the result must still pass validate.
        if (data == null) throw new IllegalArgumentException("Can't call copy constructor on null reference!");

        isNewPhoto = data.isNewPhoto;
        sourceUriString = data.sourceUriString;
        isLocal = data.isLocal;
        sampleSize = data.sampleSize;
        photoWidth = data.photoWidth;
        photoHeight = data.photoHeight;
        mask = data.mask;
        photo = data.photo;
        rawData = data.rawData;
        landscapeInfo = data.landscapeInfo;
        thumbnail = data.thumbnail;
        sourcePhotoUri = data.sourcePhotoUri;
        isCached = data.isCached;
        isMaskEditEnabled = data.isMaskEditEnabled();
        isBackedUp = data.isBackedUp;
        sourceData = data.sourceData;

        validate();
    }

    /**
     * Given a non-null landscapeInfo, a non-null sourceData counts as new and makes validate pass.
     */
    public PhotoData(LandscapeInfo landscapeInfo, PhotoData sourceData) {
        this.landscapeInfo = landscapeInfo;
        this.sourceData = sourceData;

        validate();
    }

    /**
     * Given a non-null landscapeInfo, a non-null sourcePhotoUri counts as new and makes validate
     * pass.
     */
    public PhotoData(LandscapeInfo landscapeInfo, Uri sourcePhotoUri) {
        this.landscapeInfo = landscapeInfo;
        this.sourcePhotoUri = sourcePhotoUri;

        validate();
    }

    private PhotoData(){
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; any change to one side must be made
     * on the other.
     */
    public PhotoData(Parcel in) {

        isNewPhoto = in.readInt() == 1;
        isHorizonEditEnabled = in.readInt() == 1;
        isCropEditEnabled = in.readInt() == 1;
        isMaskEditEnabled = in.readInt() == 1;
        sampleSize = in.readInt();
        photoWidth = in.readInt();
        photoHeight = in.readInt();
        isLocal = in.readInt() == 1;
        sourceUriString = in.readString();

        String localPath = in.readString();
        String manifest = in.readString();

        // Without a manifest, landscapeInfo stays null, and validate then throws when debug checks
        // are enabled.
        if (manifest != null) {

            String id = localPath != null ? "file://" + localPath : (sourceUriString != null ? sourceUriString : "#temp");

            landscapeInfo = new LandscapeInfo(id);
            LandscapeManifest lm = new LandscapeManifest();
            lm.deserialize(manifest);
            landscapeInfo.setManifest(lm);

            // The local path is restored only when no source URI was stored.
            if (sourceUriString == null) {
                landscapeInfo.setLocalPath(localPath);
            }
        }

        sourcePhotoUri = in.readParcelable(PhotoData.class.getClassLoader());
        isRotated = in.readInt() == 1;
        isBackedUp = in.readInt() == 1;

        Bundle bundle = in.readBundle(PhotoData.class.getClassLoader());

        // The key is present only when the writer had a sourceData; otherwise sourceData stays
        // null.
        if (bundle.containsKey("sourceLandscape")) {
            sourceData = bundle.getParcelable("sourceLandscape");
        }

        validate();
    }
}
