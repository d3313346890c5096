package com.quadanor.api.model;

import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.UUID;

/**
 * Adds a local Uri, a cropped Uri with its matrix, a featured flag and a reorder ID to an
 * ImageHolder.
 */
public class EditImageHolder extends ImageHolder implements Parcelable {

    private static final String TAG = EditImageHolder.class.getSimpleName();

    public EditImageHolder() {
        // nothing to do in here
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the two must change together.
     */
    public EditImageHolder(Parcel in) {
        id = in.readLong();
        in.readTypedList(imageSizes, ImageSize.CREATOR);
        this.mUri = in.readParcelable(Uri.class.getClassLoader());
        mDragAndDropId = in.readString();
        mIsFeatured = in.readInt() == 1;
        mCroppedUri = in.readParcelable(Uri.class.getClassLoader());
        // A Matrix holds nine values, so the array is sized 9 for both reading and writing.
        float[] values = new float[9];
        in.readFloatArray(values);
        mCroppedMatrix = new Matrix();
        mCroppedMatrix.setValues(values);
    }

    /**
     * Create a {@link EditImageHolder} from an existing {@link ImageHolder}.
     *
     * @param imageHolder an existing {@link ImageHolder}
     */
    public EditImageHolder(ImageHolder imageHolder) {
        id = imageHolder.getId();
        imageSizes = imageHolder.getImageSizes();
    }

    /**
     * If this ImageHolder already has an id, derive the drag-and-drop ID from it. Otherwise,
     * generate a temporary ID. The ID uniquely identifies this object when changing order.
     */
    private void generateDragAndDropId() {
        // Only positive IDs count as server IDs, so 0 or a negative ID gets a temporary "NEW_"
        // key.
        if (id > 0) {
            mDragAndDropId = "ID_" + id;
        } else {
            mDragAndDropId = "NEW_" + UUID.randomUUID();
        }
    }

    /**
     * Returns the ID that uniquely identifies this image when changing its order in a list.
     * If an ID has not been generated, it will be generated when this method is called.
     */
    @SuppressWarnings("ConstantConditions")
    public String getDragAndDropId() {
        if (mDragAndDropId == null) {
            generateDragAndDropId();
        }
        return mDragAndDropId;
    }

    /**
     * Picks the image to display: the cropped image if there is one, otherwise the local Uri,
     * otherwise the large thumbnail URL.
     * @return The location to the image for display
     */
    public String getImageForDisplay() {
        // if there is a cropped image, then return that one
        if (mCroppedUri != null) {
            return mCroppedUri.toString();
        }
        // otherwise, maybe there is a local uri.
        if (mUri != null) {
            return mUri.toString();
        }

        if(getLargeThumbImageURL() != null) {
            return getLargeThumbImageURL();
        }

        // return null if nothing is found
       Log.d(TAG, "returning NULL");
        return null;
    }

    /**
     * Picks the image to upload: the cropped image if there is one, otherwise the local Uri.
     * @return The location to the image for uploading
     */
    public Uri getUploadUri() {
        // if there is a cropped image, then return that one
        if (mCroppedUri != null) {
            return mCroppedUri;
        }

        // otherwise, maybe there is a local uri.
        if (mUri != null) {
            return mUri;
        }

        // return null if nothing is found
        return null;
    }

    public boolean isFeatured() {
        return mIsFeatured;
    }

    public void setFeatured(boolean featured) {
        mIsFeatured = featured;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        this.mUri = uri;
    }

    public Matrix getCroppedMatrix() {
        return mCroppedMatrix;
    }

    public void setCroppedMatrix(Matrix croppedMatrix) {
        this.mCroppedMatrix = croppedMatrix;
    }

    public Uri getCroppedUri() {
        return mCroppedUri;
    }

    public void setCroppedUri(Uri croppedUri) {
        this.mCroppedUri = croppedUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Relies on mCroppedMatrix being non-null; setCroppedMatrix(null) would make this throw.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeTypedList(imageSizes);
        dest.writeParcelable(mUri, flags);
        dest.writeString(mDragAndDropId);
        dest.writeInt(mIsFeatured ? 1 : 0);
        dest.writeParcelable(mCroppedUri, flags);
        float[] values = new float[9];
        mCroppedMatrix.getValues(values);
        dest.writeFloatArray(values);
    }

    /**
     * Not final, so this field can be reassigned.
     */
    public static Parcelable.Creator<EditImageHolder> CREATOR
            = new Parcelable.Creator<EditImageHolder>() {
        public EditImageHolder createFromParcel(Parcel in) {
            return new EditImageHolder(in);
        }

        public EditImageHolder[] newArray(int size) {
            return new EditImageHolder[size];
        }
    };

    private Uri mUri; // Uri that points to a local file
    private String mDragAndDropId;
    private boolean mIsFeatured;

    private Matrix mCroppedMatrix = new Matrix();
    private Uri mCroppedUri;
}
