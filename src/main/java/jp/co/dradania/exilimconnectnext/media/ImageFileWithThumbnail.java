package jp.co.dradania.exilimconnectnext.media;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One entry of the media browser: a file (or folder) and its thumbnail.
 *
 * The thumbnail loader fills in the bitmap on this same object; {@link #hasThumbnail()} turns true
 * once a load was tried, also when it gave no bitmap (folders, sound files, unreadable files), so
 * the grid asks only once per entry. Only the path goes into a Parcel.
 */
public class ImageFileWithThumbnail implements Parcelable {

    private final File mFile;
    private volatile Bitmap mBitmap;
    private volatile boolean mHasThumbnail;

    public ImageFileWithThumbnail(File file) {
        mFile = file;
    }

    protected ImageFileWithThumbnail(Parcel in) {
        mFile = new File(in.readString());
    }

    public File getFile() {
        return mFile;
    }

    /**
     * @return true once a thumbnail load was done for this entry.
     */
    public boolean hasThumbnail() {
        return mHasThumbnail;
    }

    /**
     * @return the thumbnail, or null when there is none (yet).
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Sets the result of a thumbnail load (null: the file has no thumbnail).
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mHasThumbnail = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFile.getPath());
    }

    public static final Creator<ImageFileWithThumbnail> CREATOR = new Creator<ImageFileWithThumbnail>() {
        @Override
        public ImageFileWithThumbnail createFromParcel(Parcel in) {
            return new ImageFileWithThumbnail(in);
        }

        @Override
        public ImageFileWithThumbnail[] newArray(int size) {
            return new ImageFileWithThumbnail[size];
        }
    };

    @Override
    public String toString() {
        return "ImageFileWithThumbnail{" + mFile + ", hasThumbnail:" + mHasThumbnail + "}";
    }
}
