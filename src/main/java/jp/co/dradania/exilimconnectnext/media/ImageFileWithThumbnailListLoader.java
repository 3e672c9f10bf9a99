/*
 * Reads a directory off the main thread and keeps the last list, so a restarted loader hands it
 * back at once. onStartLoading delivers the cached list, then reloads when none is cached or
 * content changed. loadInBackground builds the sorted, filtered entries. deliverResult stores them
 * and passes them on only while started, and onReset drops the cache.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a folder for the media browser: folders first, then files, each by name (ignoring case).
 * Hidden entries (name starting with '.', e.g. a conversion's temporary file) are left out.
 */
public class ImageFileWithThumbnailListLoader extends AsyncTaskLoader<List<ImageFileWithThumbnail>> {

    private final File mDirectory;
    private List<ImageFileWithThumbnail> mData;

    public ImageFileWithThumbnailListLoader(Context context, File directory) {
        super(context);
        mDirectory = directory;
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public List<ImageFileWithThumbnail> loadInBackground() {
        List<ImageFileWithThumbnail> list = new ArrayList<>();
        // listFiles gives null for a path that is not a directory or cannot be read; a null
        // directory is treated the same, so each of these ends in an empty list.
        File[] files = mDirectory != null ? mDirectory.listFiles() : null;
        if (files == null) {
            return list;
        }
        List<File> sorted = new ArrayList<>(Arrays.asList(files));
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Directories come before files whatever their names, e.g. folder "z" before file
                // "a.jpg"; within each group the case-blind name order decides.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File file : sorted) {
            if (!file.getName().startsWith(".")) {
                list.add(new ImageFileWithThumbnail(file));
            }
        }
        return list;
    }

    @Override
    public void deliverResult(List<ImageFileWithThumbnail> data) {
        // A result that finishes after reset is neither cached nor delivered.
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
    }
}
