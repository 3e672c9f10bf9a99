/*
 * Shows one directory as a three-column grid of thumbnails. Tapping a subdirectory opens another
 * instance of the same screen, and tapping a file opens a full-screen dialog whose actions depend
 * on the file extension. Two loaders share the activity's LoaderManager: one fills the adapter
 * with the file list, and the other loads one thumbnail at a time, restarted from getView whenever
 * a bound item still lacks one. A set of failed files keeps those items from being requested
 * again. The dialog listens for transcode broadcasts only while a transcode runs, and on
 * completion asks the activity to reload the list so the new file appears.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.media.AACDecoder;
import jp.co.dradania.exilimconnectnext.media.AACEncoder;
import jp.co.dradania.exilimconnectnext.media.ADPCMExtractor;
import jp.co.dradania.exilimconnectnext.media.ImageFileWithThumbnail;
import jp.co.dradania.exilimconnectnext.media.ImageFileWithThumbnailListLoader;
import jp.co.dradania.exilimconnectnext.media.ImageFileWithThumbnailLoader;
import jp.co.dradania.exilimconnectnext.media.MovPlayer;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.FileUtil;

public class MediaBrowserActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Extra key for the directory path. onCreate turns it into mDirectory, and startNextBrowser
     * sets it when opening a subdirectory.
     */
    public static final String INTENTKEY_PATH = "PATH";

    private static final String TAG = MediaBrowserActivity.class.getSimpleName();
    /**
     * Each loader id holds one loader, so restarting LOADER_ID_LOAD_THUMBNAIL replaces whatever
     * thumbnail load was in progress with the newest request.
     */
    private static final int LOADER_ID_MEDIA_BROWSER = 0;
    private static final int LOADER_ID_LOAD_THUMBNAIL = 1;

    /**
     * Bundle key that requestThumbnail writes the item under and
     * LoadThumbnailCallbacks.onCreateLoader reads it back from.
     */
    private static final String KEY_ITEM = "ITEM";

    /**
     * Used both by the grid and by the cell-size arithmetic in getView, so the square cells always
     * match the column count.
     */
    private static final int NUM_OF_COLUMNS = 3;

    private File mDirectory;

    private App mApplicationContext;

    private GridView mGridView;

    /**
     * Files whose thumbnail load finished without a thumbnail. getView skips them so a failed file
     * is not requested again on every redraw. The set lives only as long as this activity
     * instance.
     */
    private final Set<File> mThumbnailFailedFiles = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_browser);

        // The action bar can be absent, depending on the window theme, so the up button is enabled
        // only when there is one.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        if (intent != null) {
            String path = intent.getStringExtra(INTENTKEY_PATH);

            // The list loader reads mDirectory when it is created, so this must be set before
            // initLoader below.
            mDirectory = new File(path);

            setTitle(mDirectory.getName());
        }

        mApplicationContext = App.getApp(this);

        mGridView = (GridView) findViewById(R.id.thumbnailsGridView);

        mGridView.setNumColumns(NUM_OF_COLUMNS);
        // The adapter starts empty; LoadFileListCallbacks.onLoadFinished fills it.
        mGridView.setAdapter(new ThumbnailsAdapter(this, R.layout.item_media_browser));
        mGridView.setOnItemClickListener(this);

        // initLoader reuses a loader already registered under this id, so a configuration change
        // does not rebuild the list loader.
        getLoaderManager().initLoader(LOADER_ID_MEDIA_BROWSER, null, new LoadFileListCallbacks());

        // This first thumbnail loader gets no args, so onCreateLoader builds it with a null item.
        // Real requests arrive later through restartLoader in requestThumbnail.
        getLoaderManager().initLoader(LOADER_ID_LOAD_THUMBNAIL, null, new LoadThumbnailCallbacks());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageFileWithThumbnail item =
                ((ThumbnailsAdapter)mGridView.getAdapter()).getItem(position);
        // Directories open a new browser whose path is mDirectory plus the entry name, e.g.
        // /storage/DCIM and entry A give /storage/DCIM/A.
        if (item.getFile().isDirectory()) {
            startNextBrowser(new File(mDirectory, item.getFile().getName()).getPath());
        } else {
            // setPath must run before show, because the dialog reads the path from its arguments
            // in onCreateDialog. newInstance supplies the empty arguments bundle that setPath
            // writes into.
            VideoViewFragment.newInstance().setPath(item.getFile().getPath()).show(this);
        }
    }

    /**
     * Binds ImageFileWithThumbnail items to grid cells, reuses cells through ViewHolder and starts
     * thumbnail loads lazily as cells are bound.
     */
    public class ThumbnailsAdapter extends ArrayAdapter<ImageFileWithThumbnail> {

        private LayoutInflater mLayoutInflater;

        private int mLayoutId;

        public ThumbnailsAdapter(Context context, int resource) {
            super(context, resource);

            mLayoutInflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            View view = convertView;
            // A cell is inflated and measured only when the grid has no recycled view to hand
            // over.
            if (view == null) {
                view = mLayoutInflater.inflate(mLayoutId, parent, false);

                holder = new ViewHolder();
                holder.imageView = (ImageView)view.findViewById(R.id.imageView);
                holder.file_name = (TextView) view.findViewById(R.id.file_name);

                // セルの幅を計算します.
                // 全体の幅の1/3の幅の正方形
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The cell is a square one third of the screen width, less 4 px for spacing. On a
                // 1080 px wide screen that is 360 - 4 = 356 px. The size is set only when a cell
                // is first inflated, so recycled cells keep it.
                final int cellSize = (dm.widthPixels/NUM_OF_COLUMNS)-4;
                // imageViewのレイアウトを修正します.
                RelativeLayout.LayoutParams params
                        = new RelativeLayout.LayoutParams(cellSize, cellSize);
                holder.imageView.setLayoutParams(params);

                view.setTag(holder);
            } else {
                // A recycled view already carries the holder stored in its tag when it was first
                // inflated.
                holder = (ViewHolder)view.getTag();
            }

            ImageFileWithThumbnail item = getItem(position);

            // Every bind of an item that still has no thumbnail, and whose thumbnail load has not
            // already failed, starts a thumbnail load. The thumbnail onLoadFinished records a
            // failed item and redraws the grid, which binds again and asks again for any other
            // item still without a thumbnail.
            if (!item.hasThumbnail() && !mThumbnailFailedFiles.contains(item.getFile())) {
                requestThumbnail(item);
            }

            holder.file_name.setText(item.getFile().getName());
            holder.imageView.setImageBitmap(item.getBitmap());

            return view;
        }
    }

    /**
     * Caches the two child views so rebinding a recycled cell skips findViewById.
     */
    static class ViewHolder {
        TextView file_name;
        ImageView imageView;
    }

    /**
     * restartLoader drops the current list loader and builds a new one that reads mDirectory
     * again, so a file written since the last load shows up. onTranscodeComplete calls this.
     */
    private void requestReload() {
        getLoaderManager().restartLoader(LOADER_ID_MEDIA_BROWSER,
                null, new LoadFileListCallbacks());
    }

    /**
     * A null item is ignored. Because each call restarts the same loader id, only the latest
     * request survives when several cells bind together. The redraw in onLoadFinished rebinds the
     * cells and requests the next missing thumbnail.
     */
    private void requestThumbnail(ImageFileWithThumbnail item) {
        if (item == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ITEM, item);
        getLoaderManager().restartLoader(LOADER_ID_LOAD_THUMBNAIL,
                bundle, new LoadThumbnailCallbacks());
    }

    /**
     * Pushes a new browser on top of this one, so the back button returns to the parent directory.
     */
    private void startNextBrowser(String path) {
        Intent intent = new Intent(this, MediaBrowserActivity.class);
        intent.putExtra(MediaBrowserActivity.INTENTKEY_PATH, path);
        startActivity(intent);
    }

    private class LoadFileListCallbacks
                implements LoaderManager.LoaderCallbacks<List<ImageFileWithThumbnail>> {

        @Override
        public Loader<List<ImageFileWithThumbnail>> onCreateLoader(int id, Bundle args) {

            // The loader captures mDirectory at creation, so requestReload picks up the same
            // directory again.
            return new ImageFileWithThumbnailListLoader(MediaBrowserActivity.this, mDirectory);
        }

        @Override
        public void onLoadFinished(Loader<List<ImageFileWithThumbnail>> loader,
                                   List<ImageFileWithThumbnail> data) {
            ThumbnailsAdapter adapter = ((ThumbnailsAdapter)mGridView.getAdapter());
            // clear followed by addAll replaces the whole list rather than appending to it.
            adapter.clear();
            adapter.addAll(data);
        }

        @Override
        public void onLoaderReset(Loader<List<ImageFileWithThumbnail>> loader) {
            ((ThumbnailsAdapter)mGridView.getAdapter()).clear();
        }
    }

    /**
     * These callbacks record an item whose thumbnail could not be produced and redraw the grid
     * after each thumbnail load or reset.
     */
    private class LoadThumbnailCallbacks
                    implements LoaderManager.LoaderCallbacks<ImageFileWithThumbnail> {

        @Override
        public Loader<ImageFileWithThumbnail> onCreateLoader(int id, Bundle args) {

            // args is null for the initLoader call in onCreate, so the loader is then built with a
            // null item.
            ImageFileWithThumbnail item = null;
            if (args != null) {
                item = args.getParcelable(KEY_ITEM);
            }

            return new ImageFileWithThumbnailLoader(MediaBrowserActivity.this, item);
        }

        @Override
        public void onLoadFinished(Loader<ImageFileWithThumbnail> loader,
                                    ImageFileWithThumbnail data) {
            // A null result, as from the initial itemless load, only triggers a redraw. A non-null
            // result without a thumbnail is recorded so getView stops asking for it.
            if (data != null && !data.hasThumbnail()) {
                mThumbnailFailedFiles.add(data.getFile());
            }
            ((ThumbnailsAdapter)mGridView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<ImageFileWithThumbnail> loader) {
            ((ThumbnailsAdapter)mGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Full-screen dialog for one file. Depending on the extension it offers transcoding through
     * the app, playback in a VideoView with optional separate ADPCM audio, atom parsing, or direct
     * AAC playback.
     */
    public static class VideoViewFragment extends DialogFragment {

        private static final String TAG = VideoViewFragment.class.getSimpleName();

        private static final String KEY_PATH = "PATH";

        private static final boolean USE_MOV_PLAYER = false;

        private SurfaceView mSurfaceView;
        private VideoView mVideoView;
        private TextView mTitle;
        private TextView mMessage;

        private ProgressBar mProgressBar;
        private ProgressBar mActivityIndicator;
        private Button mCancelButton;

        private App mApplicationContext;

        /**
         * Wall-clock start of the current transcode. onTranscodeComplete subtracts it to report
         * the elapsed time.
         */
        private long mTranscodeStartAt;

        private MovPlayer mMovPlayer;
        private ADPCMExtractor mADPCMExtractor;
        private AudioTrack mAudioTrack;
        private AACDecoder mAACDecoder;

        /**
         * Set in onDismiss. The ADPCM decode callback returns its negation, so decoding is told to
         * stop once the dialog is going away.
         */
        private boolean mIsWillDismiss;

        /**
         * Tracks registration so stopTranscodeWatch unregisters only once, even when both
         * completion (or error) and dismissal call it.
         */
        private boolean mIsTranscodeWatching;

        private String mPath;

        private BroadcastReceiverWithFilter mTranscodeWatchReceiver = new TranscodeWatchReceiver();

        /**
         * Dispatches on the MESSAGE extra: COMPLETE, PROGRESS and ERROR each go to their own
         * handler, and any other message is ignored.
         */
        private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE":
                        String path = intent.getStringExtra("PATH");
                        String message = intent.getStringExtra("MESSAGE");
                        switch (message) {
                            case "COMPLETE":
                                long duration =
                                        intent.getLongExtra("DURATION",
                                            0);
                                String dstPath =
                                        intent.getStringExtra("DST_PATH");
                                onTranscodeComplete(path, dstPath, duration);
                                break;

                            case "PROGRESS":
                                double progress =
                                        intent.getDoubleExtra("PROGRESS",
                                            0);
                                onTranscodeProgress(path, progress);
                                break;

                            case "ERROR":
                                String error =
                                        intent.getStringExtra("ERROR");
                                onTranscodeError(path, error);
                                break;
                        }
                        break;
                    default:
                        Log.w(TAG, "Unknown action: \"" + action + "\"");
                        break;
                }
            }

            @Override
            public IntentFilter filter() {
                return filterWithActions("jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE");
            }
        }

        /**
         * Arguments are set to an empty bundle here so that setPath can write into getArguments.
         */
        public static VideoViewFragment newInstance() {
            VideoViewFragment fragment = new VideoViewFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        /**
         * The public no-argument constructor lets the framework re-create the fragment.
         */
        public VideoViewFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);

            // requestWindowFeature has to come before setContentView, or the window rejects the
            // feature.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.fragment_video_view);
            // A transparent background plus a match_parent window makes the dialog cover the whole
            // screen.
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            mSurfaceView = (SurfaceView) dialog.findViewById(R.id.surface_view);
            mVideoView = (VideoView) dialog.findViewById(R.id.video_view);
            mTitle = (TextView) dialog.findViewById(R.id.title);
            mMessage = (TextView) dialog.findViewById(R.id.message);
            mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
            mActivityIndicator = (ProgressBar) dialog.findViewById(R.id.activityIndicator);
            mCancelButton = (Button) dialog.findViewById(R.id.cancelButton);

            mApplicationContext = App.getApp(getActivity());

            mPath = getPath();

            Log.i(TAG, "onCreateDialog(): " + mPath);

            // action() is posted so it runs on a later pass of the main thread, after
            // onCreateDialog has returned the dialog.
            mVideoView.post(new Runnable() {
                @Override
                public void run() {
                    action();
                }
            });

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The flag is set first so any further decode callback sees it. Video playback is then
            // stopped and the transcode receiver is unregistered.
            mIsWillDismiss = true;
            mVideoView.stopPlayback();
            stopTranscodeWatch();

            super.onDismiss(dialog);
        }

        /**
         * Safe to call repeatedly: the flag makes the second and later calls do nothing.
         */
        private void stopTranscodeWatch() {
            if (mIsTranscodeWatching) {
                mIsTranscodeWatching = false;
                mTranscodeWatchReceiver.unregisterFormal(getActivity());
            }
        }

        /**
         * Every dialog is shown under the same fragment tag, the class's simple name.
         */
        public VideoViewFragment show(Activity activity) {
            String tag = VideoViewFragment.class.getSimpleName();
            show(activity.getFragmentManager(), tag);
            return this;
        }

        /**
         * The path goes into the arguments bundle so it survives re-creation. Returning this lets
         * calls chain into show.
         */
        public VideoViewFragment setPath(String path) {
            getArguments().putCharSequence(KEY_PATH, path);
            return this;
        }

        private String getPath() {
            // With no path stored this yields an empty string.
            return getArguments().getString(KEY_PATH, "");
        }

        /**
         * Chooses by extension, ignoring case. MOV offers three actions, mp4 offers two, and m4a
         * starts AAC playback at once. Any other extension does nothing, leaving the empty dialog
         * open.
         */
        private void action() {
            Log.i(TAG, "action()");
            String extension = FileUtil.pathExtension(mPath);
            if (extension.equalsIgnoreCase("MOV")) {
                AlertDialogFragment fragment = AlertDialogFragment.newInstance();
                // The negative button dismisses this whole dialog fragment, not just the choice
                // alert.
                fragment.setNegativeButton();
                fragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                fragment.setTitle(new File(mPath).getName());
                fragment.setItems(new String[] { "mp4へ変換", "MOVのまま再生", "atomをパース" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice alert closes first. The index follows the item array
                                // order: 0 transcodes, 1 plays the MOV, 2 parses atoms.
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        actionTranscode();
                                        break;

                                    case 1:
                                        actionMovPlay();
                                        break;

                                    case 2:
                                        actionParseAtom();
                                        break;
                                }
                            }
                        });
                fragment.showAlert(getActivity());
            } else if (extension.equalsIgnoreCase("mp4")) {
                AlertDialogFragment fragment = AlertDialogFragment.newInstance();
                fragment.setNegativeButton();
                fragment.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                fragment.setTitle(new File(mPath).getName());
                fragment.setItems(new String[] { "mp4を再生", "atomをパース" },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index follows the item array order: 0 plays the mp4, 1
                                // parses atoms.
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        actionMp4Play();
                                        break;

                                    case 1:
                                        actionParseAtom();
                                        break;
                                }
                            }
                        });
                fragment.showAlert(getActivity());
            } else if (extension.equalsIgnoreCase("m4a")) {
                playAAC(mPath);
            }
        }

        /**
         * Shows the status views and hides both video surfaces before starting. Any exception is
         * only logged, which leaves the dialog showing the status text.
         */
        private void actionTranscode() {
            try {
                setupViews(false);
                setupVideoView(false, false);

                mTitle.setText("MOVからmp4への変換テスト");
                mMessage.setText(String.format("%sを変換中", new File(mPath).getName()));

                Log.d(TAG, "actionTranscode: \"" + mPath + "\"");

                transcode(mPath);
            } catch (Exception e) {
                Log.e(TAG, "Exception caught in actionTranscode(): " + e);
            }
        }

        /**
         * Shows only the VideoView and hides the status views, then plays with separately decoded
         * ADPCM audio.
         */
        private void actionMovPlay() {
            setupVideoView(false, true);
            setupViews(true);

            play(mPath,true);
        }

        /**
         * Same layout as MOV playback, but the VideoView alone plays the file.
         */
        private void actionMp4Play() {
            setupVideoView(false, true);
            setupViews(true);

            play(mPath,false);
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        private void actionParseAtom() {
            AtomParser parser = new AtomParser(mPath);
            try {
                parser.parse();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Playing hides the title, message and progress bar. The activity indicator and cancel
         * button are hidden in every mode.
         */
        private void setupViews(boolean isPlaying) {
            mTitle.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            mMessage.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            mProgressBar.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            mActivityIndicator.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE);
        }

        /**
         * Each flag controls its own surface, so both, either or neither can be visible.
         */
        private void setupVideoView(boolean usePlayer, boolean useVideoView) {
            mSurfaceView.setVisibility(usePlayer ? View.VISIBLE : View.GONE);
            mVideoView.setVisibility(useVideoView ? View.VISIBLE : View.GONE);
        }

        private void transcode(String src) {
            // The receiver is registered only for the length of one transcode. Complete, error and
            // dismissal unregister it; progress does not.
            mTranscodeWatchReceiver.registerFormal(getActivity());
            mIsTranscodeWatching = true;
            // The elapsed time reported on completion is measured from this point, just before the
            // transcode request.
            mTranscodeStartAt = System.currentTimeMillis();
            mApplicationContext.transcode(src);
        }

        private void transcodeToM4a(String src) {
            try {
                AACEncoder encoder = new AACEncoder(src, null);
                encoder.parse();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Scales the fraction into a 0–100 bar. For example, 0.375 becomes 37.5 and is cast down
         * to 37.
         */
        private void onTranscodeProgress(String path, double progress) {
            mProgressBar.setMax(100);
            mProgressBar.setProgress((int) (progress * 100));
        }

        private void onTranscodeComplete(String path, String dstPath, long durationMsecs) {
            // Unregistering first means no later broadcast reaches this dialog. A null dstPath
            // leaves the message unchanged and skips the reload.
            stopTranscodeWatch();

            if (dstPath != null) {
                // 完成！！
                long transcodeTime = System.currentTimeMillis() - mTranscodeStartAt;

                // For example, a 12000 ms clip that took 9500 ms to convert shows both numbers
                // next to the new file's name.
                mMessage.setText(String.format("%sに変換されました\n"
                                + "動画の長さ: %dmsec, 変換時間: %dmsec",
                        new File(dstPath).getName(),
                        durationMsecs,
                        transcodeTime));

                ((MediaBrowserActivity)getActivity()).requestReload();
            }
        }

        private void onTranscodeError(String path, String error) {
            // The receiver is unregistered and the error text replaces the message; the progress
            // bar keeps its last value.
            stopTranscodeWatch();

            mMessage.setText(error);
        }

        private void play(final String path, boolean separateAudio) {
            try {
                if (separateAudio) {
                    // MOV の ADPCM 音声は別途デコードして AudioTrack で再生する
                    mADPCMExtractor = new ADPCMExtractor(path, new ADPCMExtractor.DecodeHandler() {
                        @Override
                        public void onStartDecode(int sampleRate, int channels, int maxInputSize) {
                            Log.d(TAG, "Start ADPCM decode: " + path
                                + ", SampleRate:" + sampleRate
                                + ", Channels:" + channels
                                + ", MaxInputSize:" + maxInputSize);

                            // A channel count of 2 selects stereo and any other count mono, always
                            // 16-bit PCM. The same choice is repeated for the AudioTrack below.
                            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                                    channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                                            : AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);

                            // If the format is rejected no AudioTrack is created, and onDecoded
                            // then drops every buffer because mAudioTrack stays null.
                            if (minBufferSize == AudioTrack.ERROR_BAD_VALUE
                                    || minBufferSize == AudioTrack.ERROR) {
                                return;
                            }

                            // The track streams at the minimum buffer size and starts playing
                            // before the first write.
                            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    sampleRate,
                                    channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                                            : AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    minBufferSize,
                                    AudioTrack.MODE_STREAM);
                            mAudioTrack.play();
                        }

                        @Override
                        public boolean onDecoded(short[] pcmBuffer) {
                            if (mAudioTrack != null) {
                                // In stream mode write blocks until the samples are queued, which
                                // paces the decode to playback speed.
                                mAudioTrack.write(pcmBuffer, 0, pcmBuffer.length);
                            }

                            // Returns false once onDismiss has set mIsWillDismiss.
                            return !mIsWillDismiss;
                        }

                        @Override
                        public void onEndDecode() {
                            // The track is stopped, flushed, released and nulled, so any later
                            // onDecoded call skips writing.
                            if (mAudioTrack != null) {
                                mAudioTrack.stop();
                                mAudioTrack.flush();
                                mAudioTrack.release();
                                mAudioTrack = null;
                            }

                            Log.d(TAG, "Stop ADPCM decode: " + path);
                        }
                    });

                    // Header parsing runs before start. An IOException from either call jumps to
                    // the catch below, and the VideoView is then never started.
                    mADPCMExtractor.parse();
                    mADPCMExtractor.start();
                }

                // The VideoView is started in both modes; only the MOV path adds the separate
                // audio decode.
                mVideoView.setVideoPath(path);
                mVideoView.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * A fresh decoder is created each time. Any exception from construction or startPlay is
         * only printed.
         */
        private void playAAC(String path) {
            try {
                mAACDecoder = new AACDecoder();
                mAACDecoder.startPlay(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
