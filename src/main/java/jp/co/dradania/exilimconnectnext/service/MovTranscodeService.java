/*
 * Converts a camera MOV file to MP4 on IntentService's worker thread, handling one intent at a
 * time. It reports each stage by broadcasting an ACTION_TRANSCODE intent whose EXTRA_MESSAGE is
 * START, PROGRESS, COMPLETE or ERROR, tagged with the source path. execTask runs MovTranscoder and
 * then Mp4MetaDataEditor to write the final .mp4; if editing throws, it falls back to the raw
 * transcoded file. canTranscodeFile rejects 3840x2160 sources and 1920x1080 sources near 60 fps,
 * working out the rate from the video track's timescale and first stts entry. Optionally, the MP4
 * is inserted into the gallery and the ImagePushProvider row for the MOV path is pointed at it.
 */
package jp.co.dradania.exilimconnectnext.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.ImageInserter;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.media.MovTranscoder;
import jp.co.dradania.exilimconnectnext.media.Mp4MetaDataEditor;
import jp.co.dradania.exilimconnectnext.media.atom.Atom;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.media.atom.ContainerAtom;
import jp.co.dradania.exilimconnectnext.media.atom.MdhdAtom;
import jp.co.dradania.exilimconnectnext.media.atom.SttsAtom;
import jp.co.dradania.exilimconnectnext.util.MediaMetadataRetrieverUtil;

public class MovTranscodeService extends IntentService {

    private final static String TAG = MovTranscodeService.class.getSimpleName();

    /**
     * Shared by every broadcast this service sends; receivers tell them apart by EXTRA_MESSAGE and
     * EXTRA_PATH.
     */
    public final static String ACTION_TRANSCODE = "jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE";
    public final static String EXTRA_PATH = "PATH";
    public final static String EXTRA_DST_PATH = "DST_PATH";
	public final static String EXTRA_DURATION = "DURATION";
    public final static String EXTRA_MESSAGE = "MESSAGE";
    public final static String EXTRA_PROGRESS = "PROGRESS";
    public final static String EXTRA_ERROR = "ERROR";
	/**
	 * Boolean request extras that default to false when absent.
	 */
	public final static String EXTRA_DELETE_ORIGINAL_MOV = "DELETE_ORIGINAL_MOV";
    public final static String EXTRA_REGISTER_IMAGE_TO_GALLERY = "REGISTER_IMAGE_TO_GALLERY";

	public final static String MESSAGE_START = "START";
    public final static String MESSAGE_PROGRESS = "PROGRESS";
    public final static String MESSAGE_COMPLETE = "COMPLETE";
    public final static String MESSAGE_ERROR = "ERROR";

    /**
     * Progress is split so that transcoding fills 0 to 0.8 and metadata editing fills 0.8 to 1.0.
     * For example, editor progress 0.5 is broadcast as 0.8 + 0.5 × 0.2 = 0.9.
     */
    private final double BN_TRANSCODE_PROGRESS_RATIO = 0.8;
    private final double BN_TRANSCODE_PROGRESS_RATIO_23 = 0.2;
    /**
     * Passed unchanged to Mp4MetaDataEditor.
     */
    private final long MOOVE_OFFSET = 500;
	
	public MovTranscodeService() {
        super(TAG);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and produces no broadcast.
        if (intent != null) {
            String inPath = null;
            try {
                //ここで処理を行います
                inPath = intent.getStringExtra(EXTRA_PATH);
                boolean deleteOriginalMov = intent.getBooleanExtra(EXTRA_DELETE_ORIGINAL_MOV, false);
                boolean registerImage = intent.getBooleanExtra(EXTRA_REGISTER_IMAGE_TO_GALLERY, false);
                execTask(inPath, deleteOriginalMov, registerImage);
            } catch (Exception e) {
                Log.w(TAG, "Exception caught in onHandleIntent" + e);
                e.printStackTrace();

                // Any exception from execTask, including an IOException while parsing atoms, ends
                // in one ERROR broadcast with the generic message. The path in that broadcast is
                // null if the failure came before the extra was read.
                broadcastError(inPath, getString(R.string.transcode_error_message));
            }
        }
    }

    private void execTask(final String inPath, boolean deleteOriginalMov, boolean registerImage) throws IOException {

        // With a null path, nothing runs and nothing is broadcast.
        if( inPath != null ) {

            MovTranscoder theTranscoder = new MovTranscoder(inPath, new MovTranscoder.ProgressCallback() {
                @Override
                public void onProgress(double inProgress) {
                    broadcastProgress(inPath, inProgress * BN_TRANSCODE_PROGRESS_RATIO);
                }
            });

            // The file is parsed for the size and frame-rate check only after the transcoder
            // reports that it can handle the file.
            if (theTranscoder.canTranscode()) {
                //4K FHD60でないことをチェック
                if( canTranscodeFile(inPath)) {
                    // 開始
                    broadcastStart(inPath);

                    // トランスコード
                    String theTranscodedPath = theTranscoder.transcode();

                    // 成功したらファイル整理
                    File theNewPath = MovTranscoder.calcNewFile( inPath, "mp4" );
                    // Any existing file at the target .mp4 name is deleted first, so the editor or
                    // the fallback rename writes a fresh file.
                    theNewPath.delete();

                    // メタデータを編集してmp4ファイルを作成
                    String theDstPath = theNewPath.getPath();
                    try {
                        Mp4MetaDataEditor theEditor = new Mp4MetaDataEditor(inPath, theTranscodedPath, theDstPath, theTranscoder.getCreationTime(), MOOVE_OFFSET, new Mp4MetaDataEditor.ProgressCallback() {
                            @Override
                            public void onProgress(double inProgress) {
                                broadcastProgress(inPath, BN_TRANSCODE_PROGRESS_RATIO + (inProgress * BN_TRANSCODE_PROGRESS_RATIO_23));
                            }
                        });
                        theEditor.edit();
                    } catch (Exception e) {
                        Log.w(TAG, "Exception caught when edit meta data: " + e);
                        e.printStackTrace();
                        // メタデータ編集に失敗したときもトランスコード結果をそのまま使う
                        File theOldPath = new File(theTranscodedPath);
                        // Fallback: the transcoder's output is moved to the final name, so
                        // theDstPath still names the result.
                        theOldPath.renameTo(theNewPath);
                    }

                    // ギャラリーに登録
                    if (registerImage) {
                        // The gallery entry is stamped with the transcoder's creation time. The
                        // second lookup reads the time back from the written MP4 only so it can be
                        // logged.
                        Date creationTime = theTranscoder.getCreationTime();
                        Log.i(TAG, "MOV CreationTime: " + creationTime);
                        registerImageToGallery(inPath, theDstPath, creationTime);
                        Date creationTime2 = MediaMetadataRetrieverUtil.findCreationTime(theDstPath);
                        Log.i(TAG, "MediaMetadataRetrieverUtil.findCreationTime: " + creationTime2);
                    }


                    // 進捗 100%
                    broadcastProgress(inPath, 1.0);

                    // トランスコードで作成された一時ファイルを削除
                    theTranscoder.removeDstFile();

                    // 元ファイルを削除
                    if (deleteOriginalMov) {
                        File theOriginFile = new File(inPath);
                        theOriginFile.delete();
                    }

                    // 終了
                    broadcastComplete(inPath, theDstPath, theTranscoder.getDurationUs() / 1000);
                }else{  //4K FHD60
                    Log.w(TAG, "Can't transcode: 4K or FHD60");
                    broadcastError(inPath, getString(R.string.this_movie_cannot_be_converted));
                }
            } else {
                Log.w(TAG, "Can't transcode.");
                broadcastError(inPath, getString(R.string.transcode_error_message));
            }
            // トランスコードで作成された一時ファイルを削除
            theTranscoder.removeDstFile();
        }
	}

    //4K FHD60のMovファイルか判定
    private boolean canTranscodeFile( String inPath ) throws IOException {
        // True means the file may be transcoded, and it stays true for any size other than the two
        // checked below.
        boolean isCannotTranscode = true;   //変換可能か

        MediaMetadataRetrieverUtil.VideoSize videoSize = MediaMetadataRetrieverUtil.extractVideoSize(inPath);
        Log.d(TAG, "VideoSize: " + videoSize.width + " x " + videoSize.height );

        if( videoSize.width == 1920f  && videoSize.height ==  1080f){  //1920x1080
            AtomParser parser = new AtomParser(inPath);

            ContainerAtom moov = (ContainerAtom) parser.parse().findByType(Atom.TYPE_moov);

            // find video track
            ContainerAtom stbl = null;
            MdhdAtom mdhd = null;
            // Walks the tracks under moov and keeps the stbl and mdhd of the first track whose
            // minf holds a vmhd atom, which marks a video track.
            for (Atom atom : moov.getChildren()) {
                if (atom.isEqualToType(Atom.TYPE_trak)) {
                    ContainerAtom trak = (ContainerAtom) atom;

                    ContainerAtom mdia = (ContainerAtom) trak.findByType(Atom.TYPE_mdia);

                    ContainerAtom minf = (ContainerAtom) mdia.findByType(Atom.TYPE_minf);
                    Atom vmhd = minf.findByType(Atom.TYPE_vmhd);
                    if ((vmhd != null)) {
                        stbl = (ContainerAtom) minf.findByType(Atom.TYPE_stbl);
                        mdhd =  (MdhdAtom) mdia.findByType(Atom.TYPE_mdhd);
                        break;
                    }
                }
            }

            // calc fps
            float fps = 0;
            if( stbl != null && mdhd != null){
                int timeScale = mdhd.getTimeScale();
                Log.d(TAG, "TimeScale: " + timeScale );

                    SttsAtom stts = (SttsAtom) stbl.findByType(Atom.TYPE_stts);
                    if (stts != null) {
                        List<SttsAtom.TimeToSample> entries = stts.getTimeToSamples();

                        if (entries != null && entries.size() > 0) {
                            SttsAtom.TimeToSample entry = entries.get(0);

                            Log.d(TAG, "TimeToSample.sampleDuration: " + entry.sampleDuration );
                            float sampleDuration = entry.sampleDuration;
                            // The frame rate is timescale units per second divided by the
                            // per-frame duration in the first stts entry. For example, timescale
                            // 60000 with a duration of 1001 gives about 59.94.
                            fps = timeScale / sampleDuration;
                        }
                    }
                }
            Log.d(TAG, "FPS: " + fps );

            // difine fps
            if (Math.floor(fps) == 59) {
                Log.w(TAG, "\"" + inPath + "\" is FHD60");
                isCannotTranscode = false;    //FHD60 には変換しない
            } else {
                isCannotTranscode = true;   // どちらでもないためFHD60以外に変換
            }
        }
        else if(videoSize.width == 3840f  && videoSize.height == 2160f ){  //4k //3840x2160
            Log.w(TAG, "\"" + inPath + "\" is 4K");
            isCannotTranscode = false;  //4Kファイルは変換しない
        }

        return isCannotTranscode;
    }

	/**
	 * Inserts the MP4 into the media store with the given creation time, updates the entry and
	 * registers a thumbnail. The returned Uri is then handed to the provider update, which does
	 * nothing when the Uri is null.
	 */
	private void registerImageToGallery(String inMovPath, String inMp4Path, Date inCreationTimestamp) {
		Log.d(TAG, "registerImageToGallery(" +inCreationTimestamp + ")");
		File file = new File(inMp4Path);		//エンコードしたmp4ファイル
		ImageInserter theInserter = new ImageInserter(this, file.getName(), file, "video/mp4", null, inCreationTimestamp);
		Uri theInsertedUri = theInserter.insert();
		theInserter.update();
		theInserter.registThumbnail();
        updateImagePushProviderColumns(inMovPath, inMp4Path, theInsertedUri);
	}

    // Insertした結果を ImagePushProvider に通知
    private void updateImagePushProviderColumns( String inMovPath, String inMp4Path, Uri inUri) {

        if( inUri != null ) {
            Log.d( TAG, "updateImagePushProviderColumns(" + inMovPath + ", " + inMp4Path + ", " + inUri + ")" );

            ContentValues cv = new ContentValues();
            cv.put("file_path", inMp4Path);
            cv.put("uri", inUri.toString());

            if( cv.size() > 0 ) {
                // Logs every provider row's non-BLOB columns; the cursor's contents do not affect
                // the update that follows.
                Cursor theCursor = getContentResolver().query(ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, null);

                if( theCursor.moveToFirst() ){
                    do{
                        for( int i = 0; i < theCursor.getColumnCount(); ++i ) {
                            if( theCursor.getType(i) != Cursor.FIELD_TYPE_BLOB ) {
                                Log.d( MovTranscodeService.class.getSimpleName(), "[" + i + "] " + theCursor.getColumnName(i) + ": \"" + theCursor.getString(i) + "\"" );
                            }
                        }
                    }while( theCursor.moveToNext() );
                }
                theCursor.close();

                Log.d(TAG, "Will query with file_path is \"" + inMovPath + "\"");
                String[] selectionArgs = new String[]{inMovPath};
                // Rewrites the rows keyed by the original MOV path so they point at the MP4 file
                // and its media-store Uri.
                int theUpdated = getContentResolver().update(ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, cv, "file_path=?", selectionArgs );
                Log.d(TAG, "Did update " + theUpdated + "rows");
            }
        }
    }
	private void broadcastStart(String inPath) {
		sendBroadcast(intentWithPath(inPath, MESSAGE_START));
	}

	private void broadcastComplete(String inPath, String inDstPath, long inDurationMs) {
		Intent theIntent = intentWithPath(inPath, MESSAGE_COMPLETE);
		theIntent.putExtra(EXTRA_DST_PATH, inDstPath);
		theIntent.putExtra(EXTRA_DURATION, inDurationMs);
		sendBroadcast(theIntent);
	}

    private void broadcastProgress(String inPath, double inProgress) {
		Intent theIntent = intentWithPath(inPath, MESSAGE_PROGRESS);
		theIntent.putExtra(EXTRA_PROGRESS, inProgress);
		sendBroadcast(theIntent);
	}

	private void broadcastError(String inPath, String inErrorMessage) {
		Intent theIntent = intentWithPath(inPath, MESSAGE_ERROR);
		theIntent.putExtra(EXTRA_ERROR, inErrorMessage);
		sendBroadcast(theIntent);
	}

	/**
	 * Every broadcast is built here, carrying ACTION_TRANSCODE, the source path and the stage
	 * message.
	 */
	private Intent intentWithPath(String inPath, String inMessage) {
		Intent theIntent = new Intent(ACTION_TRANSCODE);
		theIntent.putExtra(EXTRA_PATH, inPath);
		theIntent.putExtra(EXTRA_MESSAGE, inMessage);
		return theIntent;
    }

}
