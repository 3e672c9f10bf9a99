/*
 * Deletes a list of files on the camera one at a time, reporting progress through the inherited
 * phase and per-file row methods. start tells the LookInManager how many deletions to expect and
 * adds one row per file. It then calls deleteImage, which sends one request, and its completion
 * callback moves to the next index, so only one request is in flight at a time. Passing the end of
 * the list calls didComplete. Cancelling stops the chain, and cancelSelf posts didComplete to the
 * main looper instead.
 */
package jp.co.dradania.exilimconnectnext.camera;

import java.util.List;

import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

import org.json.JSONObject;

public class ImageDeleteManager extends ImagePushManager {
    private static final String TAG = "ImageDeleteManager";

    public ImageDeleteManager(CameraManager inCameraManager) {
        super(inCameraManager);
    }

    // ---------------------
    // Override ImagePushManager api.
    // ---------------------
    @Override
    public void start(Client inClient, List<ImageFileInfo> inImageFileInfoList) {
        if ( inImageFileInfoList != null ) {
            this.mCameraManager.getLookInManager().noticeDeleteCount(inImageFileInfoList.size());
        }

        this.removeAll();
        // Row indexes given to insert start at 0 and match the index later passed to deleteImage
        // and update.
        this.insertPhase(Phase.PREPARE_START, ImagePushTransferType.DELETE);

        int theIndex = 0;
        for ( ImageFileInfo theFileInfo : inImageFileInfoList ) {
            this.insert(theIndex++, Phase.START, theFileInfo.getName());
        }

        // Returns false only when there is nothing to delete, so completion is reported at once.
        if ( this.deleteImage(inImageFileInfoList, 0) == false ) {
            this.didComplete();
        }
    }

    @Override
    protected void cancelSelf() {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                didComplete();
            }
        });
    }

    // ---------------------
    // Private functions.
    // ---------------------
    private boolean deleteImage(final List<ImageFileInfo> inFileInfos, final int inIndex) {
        // False means the end of the list was reached and the caller must call didComplete. True
        // means a request was sent or the run was cancelled.
        if ( inFileInfos == null || inIndex >= inFileInfos.size() ) {
            return false;
        }

        final ImageFileInfo theFileInfo = inFileInfos.get(inIndex);
        if ( this.isCancelled() == false ) {
            // Progress is 1-based: the first of 5 files reports 1 of 5.
            this.updatePhaseWithNumOfImages(Phase.IMAGE_OPEN, inIndex + 1, inFileInfos.size(), Cause.NORMAL, Error.SUCCEEDED);
        } else {
            // Returning true when cancelled stops callers from calling didComplete; cancelSelf
            // reports completion instead.
            return true;
        }

        this.update(inIndex, Phase.IMAGE_OPEN, 0, 0);

        CameraServiceApi theReceiver = this.mCameraManager.getApi();
        theReceiver.deleteImage(theFileInfo.getName(), new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse inResponse, JSONObject inResponseData, Exception inException) {
                try {
                    if ( HttpURLConnectionResponse.isOK(inResponse) ) {
                        // A file is counted and removed locally only when both the HTTP status and
                        // resp are OK. A failed resp or request still moves on to the next file.
                        if ( CameraServiceApi.isRespOK(inResponseData) ) {
                            // Counts only deletions the camera confirmed, and removes the file
                            // from the local listing to match.
                            ++ImageDeleteManager.this.mNumOfImagesInReceived;
                            ImageDeleteManager.this.mCameraManager.getLookInManager().deleteWithFileInfo(theFileInfo);
                        }

                        ImageDeleteManager.this.update(inIndex, Phase.IMAGE_CLOSE, 0, 0);
                    }
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
                // Runs after any outcome, including an exception, so one failed file never stalls
                // the chain; the next request is sent from inside this callback.
                if ( ImageDeleteManager.this.deleteImage(inFileInfos, inIndex + 1) == false ) {
                    ImageDeleteManager.this.didComplete();
                }
            }
        });

        return true;
    }
}
