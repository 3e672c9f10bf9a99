/*
 * Tracks one media file on its way into the device's MediaStore. insert registers the file through
 * MediaStoreUtil and keeps the returned Uri, which openOutputStream, update and registThumbnail
 * then use. delete removes the file on disk and, when a Uri is held, its MediaStore row, then
 * clears the Uri. Whether the file is treated as video depends only on its MIME type.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Date;

import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;

public class ImageInserter {
    private static final String TAG = "ImageInserter";
    private final Context mContext;
    /**
     * Null until insert succeeds, and null again after delete.
     */
    private Uri mUri;
    private final File mFile;
    private final String mName;
    private final Date mDate;
    private final Location mLocation;
    private final String mMimeType;

    public ImageInserter(Context inContext, String inName, File inFile, String inMimeType, Location inLocation, Date inDate) {
        this.mContext = inContext;
        this.mName = inName;
        this.mFile = inFile;
        this.mMimeType = inMimeType;
        this.mLocation = inLocation;
        this.mDate = inDate;
    }

    public Location getLocation() {
        return this.mLocation;
    }

    public Uri getUri() {
        return this.mUri;
    }

    public Uri insert() {
        Log.d(TAG, "insert: " + this.mMimeType + ", " + this.mFile + ", " + this.mName);

        this.mUri = MediaStoreUtil.insert(this.mContext, this.mMimeType, this.mFile, this.mName, this.mLocation, this.mDate);
        if (this.mUri != null) {
            Log.d(TAG, "inserted: " + this.mUri);
        } else {
            Log.e(TAG, "Fail to insert: " + this.mFile);
        }

        // Returns null on failure; openOutputStream then returns null instead of a stream.
        return this.mUri;
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        OutputStream theStream = null;
        // Without a Uri this returns null rather than throwing; FileNotFoundException can come
        // only from the ContentResolver call.
        if ( this.mUri != null ) {
            theStream = this.mContext.getContentResolver().openOutputStream(this.mUri);
        }
        return theStream;
    }

    public void update() {
        Log.d(TAG, "update: " + mFile);
        MediaStoreUtil.update(this.mContext, this.mUri, this.mFile, this.isVideo());
    }

    public void delete() {
        Log.i(TAG, "delete: " + this.mUri);

        String theLocalPath;
        // Uses the MediaStore _data path when inserted, otherwise the file's own path. A null path
        // returns early and leaves the MediaStore row in place.
        if ( this.mUri != null ) {
            theLocalPath = MediaStoreUtil.getMediaContentPath(this.mUri, "_data", this.mContext);
        } else {
            theLocalPath = this.mFile.getAbsolutePath();
        }
        if ( theLocalPath == null ) {
            Log.e(TAG, "delete: LocalPath is null.");
            return;
        }

        File theFile = new File(theLocalPath);
        if ( theFile.exists() ) {
            Log.d(TAG, "Will delete: " + theLocalPath);
            if ( theFile.delete() == false ) {
                Log.e(TAG, "Fail to delete: " + theFile);
            } else {
                Log.d(TAG, "Did delete: " + theLocalPath);
            }
        } else {
            Log.e(TAG, "Not exists: " + theFile);
        }

        // Only removing the MediaStore row needs a Uri; the file on disk was already handled
        // above.
        if ( this.mUri == null ) {
            return;
        }

        int theNumRowsDeleted = this.mContext.getContentResolver().delete(this.mUri, null, null);
        // Fewer than one deleted row is only logged; the Uri is still cleared.
        if ( theNumRowsDeleted < 1 ) {
            Log.e(TAG, theNumRowsDeleted + " rows deleted (" + this.mUri + ")");
        }

        // Cleared so a later openOutputStream returns null, and a second delete falls back to
        // mFile's path.
        this.mUri = null;
    }

    public void registThumbnail() {
        MediaStoreUtil.registThumbnail(this.mContext, this.mUri, this.isVideo());
    }

    public boolean isVideo() {
        return MediaStoreUtil.isVideoType(this.mMimeType);
    }
}
